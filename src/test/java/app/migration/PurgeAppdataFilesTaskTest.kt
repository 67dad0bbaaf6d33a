package app.migration

import core.AppContext
import database.PlatformDriver
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.core.file.StorageFiles
import testutil.TestFiles
import time.TimeUtils
import yo.lib.mp.model.appdata.PurgeAppdataFilesTask
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PurgeAppdataFilesTaskTest {
    private fun record(path: String, expires: Long) {
        PlatformDriver.driver.execute(null, "INSERT OR REPLACE INTO appdata_file (path, date) VALUES (?, ?)", 2) {
            bindString(0, path)
            bindString(1, TimeUtils.format(expires))
        }
    }

    @Test
    fun expiredAndUnrecordedFilesAreMovedOutOfTheAppdataFolder() {
        val context = RuntimeEnvironment.getApplication()
        AppContext.setContext(context)
        val appdata = File(context.filesDir, "appdata")
        val files = listOf("landscape/old/a.png", "landscape/new/b.png", "stray.txt").map { path ->
            File(appdata, path).apply { parentFile!!.mkdirs(); writeText(path) }
        }
        val now = TimeUtils.now()
        record("landscape/old", now - 86400000L)
        record("landscape/new", now + 86400000L)

        val task = PurgeAppdataFilesTask()
        task.start()
        TestFiles.runUntil { task.isFinished }

        val moved = File(StorageFiles.root(), "appdata")
        assertFalse(files[0].exists())
        assertTrue(File(moved, "landscape/old/a.png").isFile)
        assertTrue(files[1].exists())
        assertFalse(File(moved, "landscape/new").exists())
        assertFalse(files[2].exists())
        assertTrue(File(moved, "stray.txt").isFile)
    }
}
