package village.cat

import app.AppStart
import app.actions.WaitExternalControlRelease
import app.scene.VillageLandscape
import app.tasks.ScriptTask
import app.village.moroz.Gift
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import village.GoTargetAnimalScript
import village.grandma.runToEnd

@RunWith(RobolectricTestRunner::class)
class CatTest {
    @Test
    fun herLifePicksTargetsAndHerScenesEnd() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val arena = village.arena
            val cat = arena.cat
            // The UFO is kept busy and a cat it took is let go, so her life goes on while watched.
            app.onGl { if (arena.ufo.getGoingActivity() == null) arena.ufo.setGoingActivity("busy") }
            val life = app.onGl { cat.script } as CatWanderScript
            val targets = HashSet<String>()
            for (i in 0 until 20) {
                app.run(1)
                app.onGl {
                    if (cat.isSuspended) cat.releaseControl()
                    val step = life.currentAction as? ScriptTask
                    val field = ScriptTask::class.java.getDeclaredField("subScript").apply { isAccessible = true }
                    (step?.let { field.get(it) } as? GoTargetAnimalScript)?.let { targets.add(it.target.javaClass.simpleName) }
                }
            }
            assertTrue(targets.toString(), targets.isNotEmpty())
            assertTrue(app.onGl { cat.script } === life)

            // Her scenes: under the snow (winter), a gift unwrapped, the UFO's visit.
            app.onGl { village.context.season = "winter" }
            assertTrue(app.runToEnd(cat, CatUnderSnowScene(), 30))
            val gift = app.onGl { Gift(arena).also { arena.dustLayer.addGift(it) } }
            assertTrue(app.runToEnd(cat, CatUnwrapGiftScene(gift), 30))
            // A cat the UFO took while her life ran is put back in the garden first, as its pet scene does.
            if (app.onGl { cat.getLevelFlag().get() }) {
                app.onGl { village.handleAction("ufo/ufo_cat"); arena.ufo.setGoingActivity("busy") }
                app.run(2)
            }
            app.onGl { arena.ufo.setGoingActivity(null) }
            val abduction = UfoAbductionActivity.AbductionStarter()
            // An abducted cat waits until the one who took her lets go.
            if (!app.runToEnd(cat, abduction, 30)) {
                assertFalse(app.onGl { cat.isVisible })
                app.onGl { cat.releaseControl() }
                app.run(2)
            }
            assertTrue(app.onGl { abduction.isFinished })

            // Waiting for control to be let go leaves no listener behind once it ends, whether
            // control was taken at its start or not.
            app.onGl { cat.setSuspended(true) }
            val wait = WaitExternalControlRelease()
            assertFalse(app.runToEnd(cat, wait, 1))
            app.onGl { cat.releaseControl() }
            assertTrue(app.onGl { wait.isFinished })
            assertTrue(app.runToEnd(cat, WaitExternalControlRelease(), 1))
            assertFalse(app.onGl { cat.externalControl.onChange.hasListeners() })
        }
    }
}
