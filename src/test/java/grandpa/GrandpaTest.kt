package grandpa

import app.AppStart
import app.scene.VillageLandscape
import game.skate.WalkAnimations
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import weather.WeatherPoint
import weather.WeatherRecord

@RunWith(RobolectricTestRunner::class)
class GrandpaTest {
    private fun AppStart.village() = onGl { screen.landscape as VillageLandscape }

    /**
     * Sets the shown weather now: [temperature] °C and a precipitation chance of [rain].
     */
    private fun VillageLandscape.setWeather(temperature: Float, rain: Float) {
        val now = WeatherPoint(0L, temperature, "clear", rain, 0f)
        context.weather.current.apply(WeatherRecord("test", "current", null, 0L, Long.MAX_VALUE, now, emptyList(), emptyList(), null))
    }

    /**
     * Moves the shown time to today's hour with the sun highest.
     */
    private fun VillageLandscape.setNoon() {
        val moment = context.model.moment
        val day = System.currentTimeMillis() / 86_400_000L * 86_400_000L
        moment.setUtcTime((0 until 24).map { day + it * 3_600_000L }.maxBy { moment.setUtcTime(it); context.model.sun.position.elevation })
    }

    @Test
    fun theArenaBringsGrandpaOutOfHomeDressedForSeasonAndWeatherAndHandsHimOnToHisLifeLoop() {
        AppStart().use { app ->
            val village = app.village()
            val grandpa = app.onGl { village.arena.grandpa }
            app.runWhile(15) { app.onGl { grandpa.script } !is GrandpaWanderScript }
            assertTrue(app.onGl { grandpa.script } is GrandpaWanderScript)
            assertTrue(app.onGl { grandpa.isVisible })
            // A step added to his life loop after its first steps ran out runs at once.
            val step = WalkAnimations.PrepareScript.PrepareTask()
            app.onGl { (grandpa.script as GrandpaWanderScript).addTask(step) }
            assertTrue(app.onGl { step.isFinished })
            app.onGl {
                village.context.season = "winter"
                assertTrue(grandpa.getClothAnimation().startsWith("cloth/winter"))
                village.context.season = "summer"
                village.setWeather(30f, 0f)
                assertEquals(grandpa.nakedFlowersClothes, grandpa.getClothAnimation())
                village.setWeather(30f, 0.9f)
                assertTrue(grandpa.getClothAnimation() != grandpa.nakedFlowersClothes)
            }
        }
    }

    @Test
    fun hisLifeLoopPicksAnActivityWhenItsTimerRunsOut() {
        AppStart().use { app ->
            val village = app.village()
            val grandpa = app.onGl { village.arena.grandpa }
            val seen = HashSet<String>()
            var looped = false
            // Each frame notes what he does once his loop has started: a picked activity runs as a
            // step of the loop or in its place, some for less than a second.
            app.everyFrame {
                val script = grandpa.script
                if (script is GrandpaWanderScript) looped = true
                if (looped) (if (script is GrandpaWanderScript) script.currentAction else script)?.let { seen += it.javaClass.simpleName }
            }
            app.runWhile(90) { app.onGl { seen.none { it != "TaskStep" } } }
            assertTrue("$seen", app.onGl { seen.any { it != "TaskStep" } })
        }
    }

    @Test
    fun hisEverydayScenesRunToTheirEndsInASeasonAndWeatherTheyAccept() {
        AppStart().use { app ->
            val village = app.village()
            val grandpa = app.onGl { village.arena.grandpa }
            // His own loop and the frame clock are stopped: the test plays each scene's time itself.
            app.onGl { grandpa.ticker = null; grandpa.script?.cancel(); village.setNoon() }
            val getScenes = GrandpaWanderScript::class.java.getDeclaredMethod("getSubActivities").apply { isAccessible = true }
            // The workouts, pull-ups, runners, coffee, apple tree, well, mowing, woodcutter, wander and walk.
            val count = 15
            val contexts = listOf(Triple("summer", 28f, 0f), Triple("winter", -5f, 0f), Triple("autumn", 10f, 0f))
            for (i in 0 until count) {
                val scene = app.onGl { (getScenes.invoke(GrandpaWanderScript()) as Array<*>)[i] as game.skate.WalkAnimations }
                val name = "$i ${scene.javaClass.simpleName}"
                val accepted = app.onGl {
                    scene.bindActor(grandpa)
                    contexts.firstOrNull { (season, temperature, rain) ->
                        village.context.season = season
                        village.setWeather(temperature, rain)
                        scene.isReadyToRun()
                    }?.also { grandpa.runScript(scene) }
                }
                assertTrue("$name has no season it runs in", accepted != null)
                var seconds = 0
                while (seconds < 900 && !app.onGl { scene.isFinished }) {
                    app.onGl { repeat(60) { if (!scene.isFinished) scene.tick(1 / 60f) } }
                    app.run(1)
                    seconds++
                }
                assertTrue("$name in ${accepted?.first} is still at ${app.onGl { scene.currentAction }}", app.onGl { scene.isFinished })
            }
        }
    }
}
