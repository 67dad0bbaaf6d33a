package village.grandma

import app.AppStart
import app.actions.ArenaActor
import app.scene.VillageLandscape
import app.village.moroz.Gift
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import script.Script

/**
 * Runs [script] on [actor] until it ends, for at most [seconds] of app time; whether it ended.
 */
fun AppStart.runToEnd(actor: ArenaActor, script: Script, seconds: Int = 150): Boolean {
    onGl { actor.runScript(script) }
    runWhile(seconds) { onGl { !script.isFinished } }
    return onGl { script.isFinished }
}

@RunWith(RobolectricTestRunner::class)
class GrandmaTest {
    @Test
    fun herLifeLoopMilksTheCowAndEachOfHerScriptsRunsToItsEnd() {
        AppStart().use { app ->
            val arena = app.onGl { (app.screen.landscape as VillageLandscape).arena }
            val grandma = arena.grandma
            // The arena's launch starts her life loop; when its timer runs out she milks the cow
            // first (never milked yet), and the milking's end is stored in the landscape info.
            assertTrue(app.onGl { grandma.script } is GrandmaWanderScript)
            app.runWhile(45) { app.onGl { grandma.landscapeInfo.getTimestamp("cow_milking_timestamp") } == 0L }
            assertNotEquals(0L, app.onGl { grandma.landscapeInfo.getTimestamp("cow_milking_timestamp") })

            val scripts: List<() -> Script> = listOf(
                { GrandmaMilkBowlScript("take_out") }, { GrandmaMilkBowlScript("take_in") }, { GrandmaCoffeeScript() },
                { GrandmaYogaScript() }, { GrandmaIceSkatingScript() },
                { GiftUnwrapScript(Gift(arena).also { arena.dustLayer.addGift(it) }) },
            )
            for (make in scripts) {
                val script = app.onGl { make() }
                assertTrue(script.javaClass.simpleName, app.runToEnd(grandma, script))
            }
            // On the sled she rides until the one pulling it asks her to get off.
            val sled = GrandmaSledScript()
            assertFalse(app.runToEnd(grandma, sled, 10))
            app.onGl { sled.requestFinish() }
            app.run(2)
            assertTrue(app.onGl { sled.isFinished })
        }
    }

    @Test
    fun sheLeavesTheBenchAfter180SecondsAndDressesForTheSeason() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val grandma = village.arena.grandma
            val bench = GrandmaBenchScript()
            assertFalse(app.runToEnd(grandma, bench, 170))
            assertTrue(app.runToEnd(grandma, bench, 20))

            // Season wins over the weather; out of winter she wears swim, Russian or American.
            app.onGl { village.context.season = "winter" }
            assertEquals("winter", app.onGl { grandma.pickSkin() })
            // Skating waits for winter and a skater on the pond (grandpa is not skating).
            assertFalse(app.onGl { GrandmaIceSkatingScript().apply { bindActor(grandma) }.isReadyToRun() })
            app.onGl { village.context.season = "summer" }
            assertTrue(app.onGl { grandma.pickSkin() } in listOf("swim", "russian", "american"))
        }
    }
}
