/*
 * Starts the app under Robolectric and waits for grandpa's wander loop. It then sets the wind
 * speed to 4 and triggers the "grandpa/kite" action. While he flies the kite, both the kite and
 * its rope points must change between two samples. Afterwards the kite script must finish without
 * being cancelled, the rope must be hidden, and he must be on a leave-home or wander script. Every
 * read or write of the scene goes through onGl.
 */
package grandpa

import app.AppStart
import app.scene.VillageLandscape
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import yo.lib.mp.gl.landscape.actor.LandscapeActor

@RunWith(RobolectricTestRunner::class)
class GrandpaKiteTest {
    @Test
    fun grandpaFliesTheKiteOnItsRopeInTheWindThenRollsItUpGoesHomeAndHisLifeGoesOn() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val grandpa = app.onGl { village.arena.grandpa }
            app.runWhile(15) { app.onGl { grandpa.script } !is GrandpaWanderScript }
            app.onGl {
                village.context.windSpeed = 4f
                village.handleAction("grandpa/kite")
            }
            val kite = app.onGl { grandpa.script as GrandpaKite }
            val parts = app.onGl { grandpa.children.filterIsInstance<LandscapeActor>() }
            // The kite is the child actor drawn as a Convex, and the rope is the Path child that
            // is not a ribbon.
            val kiteActor = parts.first { it.content is Convex }
            val rope = parts.first { it.content is Path && !(it.content as Path).ribbon }
            app.run(8)
            // The rope is out: the wind lifts the kite above grandpa and moves it, the rope follows.
            val flying = app.onGl { Triple(kiteActor.worldX, kiteActor.worldY, (rope.content as Path).points.map { it.x to it.y }) }
            app.run(1)
            app.onGl {
                assertTrue(rope.isVisible)
                assertTrue(kiteActor.worldY < -100f)
                assertTrue(kiteActor.worldX != flying.first || kiteActor.worldY != flying.second)
                assertTrue((rope.content as Path).points.map { it.x to it.y } != flying.third)
            }
            // The test then lets the kite script end by itself.
            app.runWhile(60) { app.onGl { !kite.isFinished } }
            app.onGl {
                assertTrue(kite.isFinished && !kite.isCancelled)
                assertFalse(rope.isVisible)
                // He went home, and his life goes on from there: he leaves home again.
                assertTrue(grandpa.script is LeaveHomeScript || grandpa.script is GrandpaWanderScript)
            }
        }
    }
}
