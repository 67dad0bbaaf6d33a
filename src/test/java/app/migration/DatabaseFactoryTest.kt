/*
 * Checks that starting the application finishes the model load and registers the built-in
 * landscapes. It also checks that appdata file usage is written to the platform SQLite file. A
 * freshly built DatabaseFactory database can reopen that file and read the same rows. The records
 * helper runs against both drivers, so the two reads are compared row for row as maps.
 */
package app.migration

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.db.DatabaseFactory
import database.PlatformDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DatabaseFactoryTest {
    /**
     * Collects every appdata_file row into a path-to-date map; both columns are read with !!, so a
     * null path or date would throw here.
     */
    private fun records(driver: SqlDriver): Map<String, String> =
        driver.executeQuery(null, "SELECT path, date FROM appdata_file", { c ->
            val map = HashMap<String, String>()
            while (c.next().value) map[c.getString(0)!!] = c.getString(1)!!
            QueryResult.Value(map)
        }, 0).value

    @Test
    fun theStartedAppKnowsTheBuiltInLandscapesAndRecordsItsAppdataFilesInItsDatabase() {
        RuntimeEnvironment.getApplication()
        // Lets the start's posted load steps run before the load task is checked.
        ShadowLooper.idleMainLooper()
        assertTrue(YoModel.loadTask.isFinished)
        // The model's 11 built-in landscapes, Station with its seven-day trial.
        assertEquals(11, NativeLandscapeIds.ALL.count { LandscapeInfoCollection.getOrNull(it) != null })
        val station = LandscapeInfoCollection.get(NativeLandscapeIds.STATION)
        assertEquals(7, station.trialDaysCounter)
        assertFalse(station.rewardedTrial)

        // A season file in use is recorded in the app's database file (opened by the start's purge).
        YoModel.appdataRepo.markFileUsage("landscape/village/winter", 86400000L)
        val file = PlatformDriver.driver.executeQuery(null, "PRAGMA database_list", { c ->
            c.next()
            QueryResult.Value(c.getString(2)!!)
        }, 0).value
        assertTrue(file.endsWith(PlatformDriver.DB_NAME) && File(file).isFile)
        val recorded = records(PlatformDriver.driver)
        // markFileUsage was given one day (86400000 ms), so the stored expiry date parses to a
        // time after now.
        assertTrue(TimeUtils.parseTimestamp(recorded["landscape/village/winter"]) > TimeUtils.now())

        // The schema opens the existing file again and finds its rows.
        val again = DatabaseFactory().createDatabase(file)
        assertEquals(recorded, records(again))
        again.close()
    }
}
