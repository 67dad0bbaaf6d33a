package village

import app.AppStart
import app.landscape.tasks.Landscape
import app.scene.VillageLandscape
import grandpa.LeaveHomeScript
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import script.Script

@RunWith(RobolectricTestRunner::class)
class VillageTest {
    @Test
    fun theVillageIsTheStartsLandscapeWithItsActorsAndFollowsItsForegroundKey() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val names = app.onGl { village.arena.container.children.map { it.name } }
            for (actor in listOf("grandpa", "grandma", "dog", "cat", "cat2", "cow", "pig", "tractor", "santa", "moroz")) {
                assertTrue(actor, actor in names)
            }
            assertTrue(app.onGl { village.foreground.isEnabled() })
            app.onGl {
                val info = village.requireInfo()
                info.setAttribute("custom", buildJsonObject { put("show_foreground", JsonPrimitive("false")) })
                info.apply()
            }
            assertFalse(app.onGl { village.foreground.isEnabled() })
        }
    }

    @Test
    fun theArenaRelaunchesItsActorsOnlyAfterMoreThanFiveMinutesAway() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val grandpa = app.onGl { village.arena.grandpa }
            // The window stops and starts the landscape's nest (YoWindow's content stop and start).
            fun awayFor(ms: Long): Script? {
                app.onGl { grandpa.runScript(LeaveHomeScript()); grandpa.script?.cancel() }
                app.onGl {
                    app.screen.viewport.stop()
                    // The clock can't be moved on, so the pause is dated back instead.
                    val field = Landscape::class.java.getDeclaredField("lastActiveTime").apply { isAccessible = true }
                    field.setLong(village, village.lastActiveTime - ms)
                    app.screen.viewport.start()
                }
                var waited = 0
                while (waited++ < 5 && app.onGl { grandpa.script } == null) app.run(1)
                return app.onGl { grandpa.script }
            }
            // A short absence leaves the actors as they were; a long one starts grandpa's intro anew.
            assertFalse(awayFor(60_000L) is LeaveHomeScript)
            assertTrue(awayFor(6 * 60_000L) is LeaveHomeScript)
        }
    }
}
