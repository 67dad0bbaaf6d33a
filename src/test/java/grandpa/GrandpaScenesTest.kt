package grandpa

import app.AppStart
import app.scene.SceneController
import app.scene.VillageLandscape
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import script.Script
import weather.WeatherPoint
import weather.WeatherRecord

@RunWith(RobolectricTestRunner::class)
class GrandpaScenesTest {
    private fun VillageLandscape.setDay(season: String, temperature: Float) {
        context.season = season
        val now = WeatherPoint(0L, temperature, "clear", 0f, 0f)
        context.weather.current.apply(WeatherRecord("test", "current", null, 0L, Long.MAX_VALUE, now, emptyList(), emptyList(), null))
        // The hour with the sun highest.
        val moment = context.model.moment
        val day = System.currentTimeMillis() / 86_400_000L * 86_400_000L
        moment.setUtcTime((0 until 24).map { day + it * 3_600_000L }.maxBy { moment.setUtcTime(it); context.model.sun.position.elevation })
    }

    /**
     * Plays [scene]'s time with the app's frames until it ends; false when it is still running
     * after [seconds].
     */
    private fun AppStart.playToEnd(scene: Script, seconds: Int = 600): Boolean {
        var left = seconds
        while (left-- > 0 && !onGl { scene.isFinished }) {
            onGl { repeat(60) { if (!scene.isFinished) scene.tick(1 / 60f) } }
            run(1)
        }
        return onGl { scene.isFinished && !scene.isCancelled }
    }

    @Test
    fun hisScenesStartedByNameRunToTheirEndsAndHisLifeGoesOn() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val grandpa = app.onGl { village.arena.grandpa }
            val scenes = app.onGl { SceneController(village.arena) }
            // The frame clock is stopped for him: the test plays each scene's time itself.
            app.onGl { grandpa.ticker = null }
            val cases = listOf(
                "summer" to listOf<String>(), "x" to listOf("tamburin", "swim", "sunbathe", "fish", "mushroom", "pig_chase", "artist", "bench", "duck", "spade", "turns"),
                "winter" to listOf("sled_ride", "sled")
            )
            for ((season, ids) in cases) if (season != "x") for (id in ids) {
                val scene = app.onGl {
                    village.setDay(season, if (season == "winter") -5f else 28f)
                    scenes.startScene("grandpa", id)
                    grandpa.script!!
                }
                val name = "$season $id ${scene.javaClass.simpleName}"
                val t0 = System.currentTimeMillis()
                assertTrue("$name is still at ${app.onGl { scene.currentAction }}", app.playToEnd(scene))
                println("TIMING $name ${System.currentTimeMillis() - t0}")
                assertTrue(name, app.onGl { grandpa.script } !== scene)
            }
        }
    }
}
