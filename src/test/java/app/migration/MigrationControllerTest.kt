/*
 * Checks the upgrade steps run by MigrationController. These cover the steps chosen from the
 * stored versionCode, the done flags that keep a step from repeating, and the legacy import for
 * old versions. They also cover the unlimited-edition path rename and the purge of expired appdata
 * when the app starts. Each test writes an options tree with an older versionCode and reloads the
 * options, then runs the steps in a CompositeTask or calls app.migrate. setUp gives seven
 * landscapes a portrait transform, so the steps that drop placements have something to clear. It
 * also marks the build restricted; tearDown restores that flag and the STANDARD edition.
 */
package app.migration

import android.content.res.Configuration
import app.App
import database.PlatformDriver
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import rs.core.file.StorageFiles
import time.TimeUtils
import java.io.File
import core.AppContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.BuildFlags
import rs.core.task.CompositeTask
import store.Edition
import store.StoreConfig
import testutil.TestFiles
import app.notification.NotificationOptions
import yo.core.options.AppOptions
import yo.core.options.OptionsStorage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.storage.YoStorage

@RunWith(RobolectricTestRunner::class)
class MigrationControllerTest {
    /**
     * Landscapes whose stored portrait placement the 2.45.24 and 2.46.8 steps clear; setUp gives
     * each a LandscapeTransform first.
     */
    private val resetIds = listOf(
        "com.yowindow.town", "com.yowindow.seaside", "com.yowindow.station", "com.yowindow.americana",
        "com.yowindow.airport", "com.yowindow.valley", "com.yowindow.oriental",
    )

    @Before
    fun setUp() {
        AppContext.setContext(RuntimeEnvironment.getApplication())
        // The 2.57.5 notification step applies to restricted builds only, so every test here runs
        // as restricted.
        BuildFlags.isRestricted = true
        for (id in resetIds) {
            LandscapeInfoCollection.get(id).getOrientationInfo(Configuration.ORIENTATION_PORTRAIT).transform = LandscapeTransform(2f)
        }
    }

    @After
    fun tearDown() {
        BuildFlags.isRestricted = false
        StoreConfig.edition = Edition.STANDARD
    }

    /**
     * Reads the options as stored by a run of the given version.
     */
    private fun upgradeFrom(versionCode: Int) {
        // Only app.versionCode is written, so every other option is at its default after load. For
        // example, 1000 is not older than 904 and skips the legacy import, while 600 takes it.
        YoStorage.writeJson("options", JsonObject(mapOf("app" to JsonObject(mapOf("versionCode" to JsonPrimitive(versionCode))))))
        YoModel.options.load()
    }

    /**
     * Adds the controller's steps to a new parent, starts it and polls until it finishes. If any
     * step failed, the assertion fails with the parent's error.
     */
    private fun runSteps(): CompositeTask {
        val parent = CompositeTask()
        MigrationController().addTasks(parent)
        parent.start()
        TestFiles.runUntil { parent.isFinished }
        assertTrue("error=${parent.getError()}", parent.isSuccess)
        return parent
    }

    private fun record(path: String, expires: Long) {
        // INSERT OR REPLACE keeps one row per path, so recording a path again overwrites its date.
        PlatformDriver.driver.execute(null, "INSERT OR REPLACE INTO appdata_file (path, date) VALUES (?, ?)", 2) {
            bindString(0, path)
            bindString(1, TimeUtils.format(expires))
        }
    }

    @Test
    fun afterAnUpgradeTheAppsStartRunsEachStepOnceAndPurgesExpiredAppdata() {
        val app = RuntimeEnvironment.getApplication() as App
        val appdata = File(app.filesDir, "appdata")
        val files = listOf("landscape/old/a.png", "landscape/new/b.png", "stray.txt").map { path ->
            File(appdata, path).apply { parentFile!!.mkdirs(); writeText(path) }
        }
        // Dated one day in the past, so this record has expired and the purge should move its
        // file.
        record("landscape/old", TimeUtils.now() - 86400000L)
        // Marked as in use for one day ahead, so its file must stay.
        YoModel.appdataRepo.markFileUsage("landscape/new", 86400000L)
        // The installed version is newer than the stored one.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2300
        upgradeFrom(1000)
        AppOptions.isPromoShown = true
        // The App's start steps after the model load, as at the first start after the upgrade.
        app.migrate()
        // The wait needs both the flag set by the background step and the removal of the
        // unrecorded file, because the two finish on their own schedules.
        TestFiles.runUntil { OptionsStorage.getBoolean("upgraded_to_2_29_16", false) && !files[2].exists() }

        // 2.27.7: the promo is shown again.
        assertFalse(AppOptions.isPromoShown)
        assertTrue(OptionsStorage.getBoolean("upgraded_to_2_27_7", false))
        // 2.29.16: the ocean trial restarts; the flag is written by the background step.
        val ocean = LandscapeInfoCollection.get("com.yowindow.ocean")
        assertEquals(7, ocean.trialDaysCounter)
        assertTrue(ocean.trialTimestamp > 0)
        assertFalse(ocean.rewardedTrial)
        // 2.45.24 and 2.46.8: stored placements are dropped.
        for (id in resetIds) assertNull(LandscapeInfoCollection.get(id).getOrientationInfo(Configuration.ORIENTATION_PORTRAIT).transform)
        // 2.57.5, restricted builds: rain and temperature leap notifications go off.
        assertFalse(NotificationOptions.rainOption.isEnabled)
        assertFalse(NotificationOptions.temperatureLeapOption.isEnabled)
        assertTrue(OptionsStorage.getBoolean("upgraded_to_2_57_5", false))

        // The purge moved the expired and the unrecorded files out; the file in use stays.
        val moved = File(StorageFiles.root(), "appdata")
        // The expired file is moved, not deleted: it turns up under the storage root's appdata
        // folder.
        assertTrue(File(moved, "landscape/old/a.png").isFile && !files[0].exists())
        assertTrue(files[1].exists())
        assertTrue(File(moved, "stray.txt").isFile)

        // The running version is stored, so the next start is no upgrade and changes nothing.
        TestFiles.runUntil { YoModel.options.load(); !AppOptions.isUpgraded() }
        // If the ocean step ran again, the counter would be back at 7; it staying 0 shows the
        // second migrate skipped it.
        ocean.trialDaysCounter = 0
        app.migrate()
        ShadowLooper.idleMainLooper()
        assertEquals(0, ocean.trialDaysCounter)
    }

    /**
     * The steps' own rules, by the previous version and the done flags.
     */
    @Test
    fun eachStepRunsOnceByThePreviousVersionAndItsDoneFlag() {
        upgradeFrom(1000)
        val parent = runSteps()
        assertTrue(parent.children.any { it is CommonMigrationTask })
        // Not older than 904: no legacy import.
        assertFalse(parent.children.any { it is LegacyImportTask })
        val ocean = LandscapeInfoCollection.get("com.yowindow.ocean")
        assertTrue(OptionsStorage.getBoolean("upgraded_to_2_29_16", false))

        // A second pass finds the flags and changes nothing.
        ocean.trialDaysCounter = 0
        AppOptions.isPromoShown = true
        runSteps()
        assertEquals(0, ocean.trialDaysCounter)
        assertTrue(AppOptions.isPromoShown)
    }

    @Test
    fun oldVersionsImportTheLegacyStoreAndItsInterval() {
        val context = RuntimeEnvironment.getApplication()
        // The legacy values live in the default shared preferences file named after the package;
        // commit writes them synchronously, before the import reads them.
        context.getSharedPreferences(context.packageName + "_preferences", 0).edit()
            .putLong("update_interval", 1800000L).putBoolean("sound_enabled", false).commit()
        upgradeFrom(600)
        // Creates the old weather database file so its deletion by the import can be observed.
        context.getDatabasePath("weather.db").apply { parentFile!!.mkdirs(); writeText("x") }
        val parent = runSteps()

        assertTrue(parent.children.any { it is LegacyImportTask })
        assertEquals(1800000L, OptionsStorage.getInterval())
        assertFalse(OptionsStorage.getBoolean("sound_enabled", true))
        assertTrue(OptionsStorage.isLegacyImportDone())
        assertFalse(context.getDatabasePath("weather.db").exists())
        assertTrue(OptionsStorage.getBoolean("weather_database_droped", false))
    }

    @Test
    fun theUnlimitedRenameMovesLocalLandscapesToTheWeatherFolder() {
        // The rename belongs to the unlimited edition; tearDown sets STANDARD back.
        StoreConfig.edition = Edition.UNLIMITED
        val geo = YoModel.geoCodec.getGeoLocationInfo()
        geo.landscape = "file:///sdcard/YoWindow/landscape/my.ylw"
        val task = UnlimitedLandscapeReferencesRenameTask()
        task.start()
        TestFiles.runUntil { task.isFinished }
        // Only the YoWindow folder segment becomes YoWindowWeather; the rest of the path is kept.
        assertEquals("file:///sdcard/YoWindowWeather/landscape/my.ylw", geo.landscape)
        assertTrue(OptionsStorage.getBoolean("unlimited_landscape_references_migrated", false))
    }
}
