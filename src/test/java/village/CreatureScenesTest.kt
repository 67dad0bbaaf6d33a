package village

import app.AppStart
import app.actions.ArenaActor
import app.scene.VillageLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import yo.lib.mp.model.landscape.NativeLandscapeIds

@RunWith(RobolectricTestRunner::class)
class CreatureScenesTest {
    @Test
    fun eachSmallCreatureSceneBringsItsCreatureOnTheStageAndTakesItOffAtItsEnd() {
        AppStart().use { app ->
            // The Village, whose actions panel lists these scenes; its picks go to handleAction.
            app.open(NativeLandscapeIds.VILLAGE2)
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val stage = village.arena.container
            fun children() = app.onGl { stage.children.toSet() }
            // Each scene a new creature of its own, on the stage while its script runs (a bird of the
            // bird spawner's may come too).
            val visitors = mutableListOf<ArenaActor>()
            val creatures = mapOf(
                "crow" to setOf("crow", "magpie"), "pigeon" to setOf("pigeon"),
                "sparrow" to setOf("sparrow", "nuthatch", "tit", "bullfinch"), "dragonfly" to setOf("dragonfly"),
                "firefly" to setOf("firefly"), "butterfly" to setOf("butterfly", "moth"), "bug" to setOf("bug"),
                "mouse" to setOf("mouse"), "bunny" to setOf("bunny")
            )
            for ((scene, names) in creatures) {
                val before = children()
                app.onGl { village.handleAction(scene) }
                // A bird crosses the test's narrow viewport in a second: it is looked for frame by frame.
                var new = emptyList<ArenaActor>()
                var frames = 0
                while (new.isEmpty() && frames++ < 120) {
                    ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
                    new = app.onGl { (stage.children - before).filter { it.name in names && (it as ArenaActor).script != null } }.map { it as ArenaActor }
                }
                assertTrue(scene, new.isNotEmpty() && app.onGl { new.all { it.isVisible } })
                visitors += new
            }
            // The storks come to their nest on the roof (and fly off again); a stork brings a baby.
            app.onGl { village.handleAction("stork") }
            app.run(1)
            val nest = app.onGl { stage.getChildByNameOrNull("stork_nest") as ArenaActor }
            val storks = listOf("stork", "stork_partner").map { app.onGl { stage.getChildByNameOrNull(it) as ArenaActor } }
            assertTrue(app.onGl { nest.isVisible && storks.all { it.isVisible && it.script != null } })
            app.runWhile(60) { app.onGl { storks.any { it.script != null } || visitors.any { !it.isDisposed } } }
            assertEquals(emptyList<String>(), app.onGl { visitors.filter { !it.isDisposed }.map { it.name } })
            assertFalse(app.onGl { storks.any { it.isVisible } })
            app.onGl { village.handleAction("stork_baby") }
            app.run(1)
            assertTrue(app.onGl { storks[0].isVisible && storks[0].script != null })
            app.runWhile(30) { app.onGl { storks[0].script != null } }
            assertFalse(app.onGl { storks[0].isVisible })
            // Grandpa's pull-ups wait for the playground's bar: the tree, loaded onto the stage.
            app.onGl { village.handleAction("pullups") }
            app.run(1)
            assertTrue(app.onGl { (stage.getChildByNameOrNull("apple_tree") as ArenaActor).isLoaded() })
        }
    }
}
