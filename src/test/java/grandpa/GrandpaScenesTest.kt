package grandpa

import app.AppStart
import app.scene.VillageLandscape
import app.tasks.ScriptTask
import app.village.moroz.Gift
import game.skate.KnitBenchScript
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import script.Script
import weather.WeatherPoint
import weather.WeatherRecord

@RunWith(RobolectricTestRunner::class)
class GrandpaScenesTest {
    /**
     * A clear noon of [season] at [temperature] °C.
     */
    private fun VillageLandscape.setDay(season: String, temperature: Float) {
        context.season = season
        val now = WeatherPoint(0L, temperature, "clear", 0f, 0f)
        context.weather.current.apply(WeatherRecord("test", "current", null, 0L, Long.MAX_VALUE, now, emptyList(), emptyList(), null))
        val moment = context.model.moment
        val day = System.currentTimeMillis() / 86_400_000L * 86_400_000L
        moment.setUtcTime((0 until 24).map { day + it * 3_600_000L }.maxBy { moment.setUtcTime(it); context.model.sun.position.elevation })
    }

    /**
     * Plays [script]'s time (its actor's frame clock is stopped) with the app's frames until
     * [done]; true when that came within [seconds].
     */
    private fun AppStart.play(script: Script, seconds: Int = 600, done: () -> Boolean = { script.isFinished }): Boolean {
        var left = seconds
        while (left-- > 0 && !onGl(done)) {
            onGl { repeat(60) { if (!done()) script.tick(1 / 60f) } }
            run(1)
        }
        return onGl(done)
    }

    private fun AppStart.playToEnd(scene: Script): Boolean = play(scene) && onGl { !scene.isCancelled }

    @Test
    fun hisScenesPickedInTheActionsPanelRunToTheirEndsAndHisLifeGoesOn() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val grandpa = app.onGl { village.arena.grandpa }
            app.onGl { grandpa.ticker = null }
            val cases = listOf(
                "summer" to listOf("tamburin", "swim", "sunbathe", "fish", "pig_chase", "artist", "mona", "bench", "duck", "spade", "turns"),
                "winter" to listOf("snowman", "figure_skate", "fish", "ski", "sled_ride", "sled")
            )
            // Each scene ends with him entering home: straight in, by the door scene, or with the pig
            // opening the door for him, picked at random.
            var pigAtDoor = false
            for ((season, ids) in cases) for (id in ids) {
                val scene = app.onGl {
                    village.setDay(season, if (season == "winter") -5f else 28f)
                    village.handleAction("grandpa/$id")
                    grandpa.script!!
                }
                val name = "$season $id ${scene.javaClass.simpleName}"
                val ended = app.play(scene) {
                    val door = village.arena.pig.spineObject.state.getCurrent(0)?.animationName?.startsWith("scene/open_door")
                    pigAtDoor = pigAtDoor || door == true
                    scene.isFinished
                } && app.onGl { !scene.isCancelled }
                assertTrue("$name is still at ${app.onGl { scene.currentAction }}", ended)
                assertTrue(name, app.onGl { grandpa.script } !== scene)
            }
            assertTrue(pigAtDoor)
            // His gift and his bench with the chickens, as his life loop starts them.
            val gift = app.onGl { Gift(village.arena).also { it.setType(5); village.arena.dustLayer.add(it) } }
            for (scene in listOf(GiftUnwrapScene(gift), GrandpaBenchChicken())) {
                app.onGl { grandpa.runActivity(scene) }
                assertTrue(scene.javaClass.simpleName, app.playToEnd(scene))
            }
            assertTrue(app.onGl { gift.isDisposed })
        }
    }

    @Test
    fun hisMushroomWalkEndsAtHomeAfterItsTimeLimit() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val scene = app.onGl {
                village.arena.grandpa.ticker = null
                village.setDay("summer", 20f)
                village.handleAction("grandpa/mushroom")
                village.arena.grandpa.script!!
            }
            // He walks at least its 180 s, then goes home the next time he leaves by the left side.
            assertTrue(app.play(scene, 360) && app.onGl { !scene.isCancelled })
        }
    }

    @Test
    fun hisCoffeeCupWalksHimToTheBench() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val grandpa = app.onGl { village.arena.grandpa }
            val scene = app.onGl {
                grandpa.ticker = null
                village.setDay("summer", 20f)
                village.handleAction("grandpa/cup")
                grandpa.script!!
            }
            // Started without the flag to start in place, he walks out to the bench first.
            assertTrue(app.play(scene, 60) { grandpa.spineObject.state.getCurrent(0)?.animationName == "coffee/walk_to_bench" })
        }
    }

    @Test
    fun grandmaUnwrapsTheGiftHerIntroThrowsHer() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            // Her intro throws her a gift and sends her to unwrap it.
            app.onGl { village.handleAction("grandma/2") }
            app.runWhile(60) { app.onGl { village.arena.dustLayer.hasGifts() } }
            assertTrue(app.onGl { !village.arena.dustLayer.hasGifts() })
        }
    }

    @Test
    fun grandmaKnitsWithHerClewToTheEnd() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val grandma = village.arena.grandma
            // Her clew walks her to the bench, where the bench item's scene (the knitting) runs.
            app.onGl { village.handleAction("grandma/clew") }
            // Her life loop runs the clew's bench script as a step; its own step runs the scene.
            val sub = ScriptTask::class.java.getDeclaredField("subScript").apply { isAccessible = true }
            fun Script?.step() = this?.currentAction as? ScriptTask
            var knit: Script? = null
            var waited = 0
            while (waited++ < 90 && knit == null) {
                app.onGl { (grandma.script.step()?.let { sub.get(it) } as? KnitBenchScript).step()?.onFinished { knit = it } }
                app.run(1)
            }
            assertTrue(knit is GrandmaKnitScene && knit!!.isFinished && !knit!!.isCancelled)
        }
    }
}
