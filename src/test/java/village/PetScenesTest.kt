package village

import app.AppStart
import app.actions.ArenaActor
import app.dog.DogScript
import app.scene.VillageLandscape
import app.tasks.ScriptTask
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import script.Script
import village.cat.CatWanderScript
import yo.lib.mp.model.landscape.NativeLandscapeIds

@RunWith(RobolectricTestRunner::class)
class PetScenesTest {
    /**
     * The Village, whose actions panel lists these scenes; its picks go to handleAction.
     */
    private fun AppStart.village(): VillageLandscape {
        open(NativeLandscapeIds.VILLAGE2)
        return onGl { screen.landscape as VillageLandscape }
    }

    /**
     * Runs the app until [ended] holds, for at most [seconds]; whether it did.
     */
    private fun AppStart.runUntil(seconds: Int, ended: () -> Boolean): Boolean {
        runWhile(seconds) { !onGl(ended) }
        return onGl(ended)
    }

    private fun ArenaActor.inInteraction() = !canInteract("none")

    /**
     * The scene [actor] was given: the first script its script runs as a step (its life goes on
     * after it), else that script itself.
     */
    private fun sceneOf(actor: ArenaActor): Script {
        val life = actor.script!!
        val field = ScriptTask::class.java.getDeclaredField("subScript").apply { isAccessible = true }
        val steps = listOfNotNull(life.currentAction) + life.commandProcessor.toList()
        return steps.filterIsInstance<ScriptTask>().firstNotNullOfOrNull { field.get(it) as Script? } ?: life
    }

    /**
     * The scenes grandpa plays with grandma or the dog, picked as the actions panel does
     * ("owner/scene" to the landscape): grandpa's scene script and the interaction both are in
     * start at once, and at the scene's end his script is over and both have left the interaction.
     */
    @Test
    fun grandpasScenesWithGrandmaAndTheDogRunFromTheDispatchToTheirEnds() {
        AppStart().use { app ->
            val village = app.village()
            val arena = village.arena
            // Winter, and the snow angels' imprint loaded, so each scene starts at once.
            app.onGl { village.context.season = "winter"; arena.grandpa.getCompanionActor().startLoad() }
            app.run(1)
            val scenes = listOf(
                "swings" to arena.grandma, "photo" to arena.grandma, "dog_play" to arena.dog,
                "patty_cake" to arena.grandma, "snowball" to arena.grandma, "snow_angels" to arena.grandma,
                "pair_figure_skate" to arena.grandma, "sugar" to arena.dog, "sausage" to arena.dog,
            )
            for ((scene, partner) in scenes) {
                val script = app.onGl {
                    village.handleAction("grandpa/$scene")
                    assertTrue(scene, arena.grandpa.inInteraction())
                    arena.grandpa.script!!
                }
                assertTrue(scene, app.runUntil(120) {
                    script.isFinished && !arena.grandpa.inInteraction() && !partner.inInteraction()
                })
            }
        }
    }

    /**
     * The pets' own scenes: grandma plays with the cat; the cat walks through in boots, climbs the
     * roof, dives under the snow and fights the other cat; the dog dives under the snow and digs;
     * their test runs; grandma knits with her clew. Each ends, and the pet's life goes on.
     */
    @Test
    fun thePetsScenesRunFromTheDispatchToTheirEnds() {
        AppStart().use { app ->
            val village = app.village()
            val arena = village.arena
            val cat = arena.cat
            val play = app.onGl {
                village.handleAction("grandma/grandma_cat_play")
                assertTrue(cat.inInteraction())
                sceneOf(arena.grandma)
            }
            assertTrue(app.runUntil(120) { play.isFinished && !cat.inInteraction() && !arena.grandma.inInteraction() })
            val scenes = listOf(
                "cat/cat_boots" to cat, "cat/cat_roof" to cat, "cat/cat_under_snow" to cat, "cat/test_cat" to cat,
                "dog/dog_under_snow" to arena.dog, "dog/bone" to arena.dog, "dog/test_dog" to arena.dog,
                "grandma/clew" to arena.grandma,
            )
            for ((action, actor) in scenes) {
                val scene = app.onGl {
                    village.handleAction(action)
                    sceneOf(actor)
                }
                assertTrue(action, app.runUntil(60) { scene.isFinished })
            }
            // The other cat comes up to her for the fight.
            app.onGl { village.handleAction("cat/cat_fight") }
            var fight: GoTargetAnimalScript? = null
            assertTrue(app.runUntil(60) {
                fight = fight ?: arena.cat2.script as? GoTargetAnimalScript
                fight?.isReached == true
            })
            // Their lives start anew.
            app.onGl {
                village.handleAction("dog/dog")
                village.handleAction("cat/cat")
                assertTrue(arena.dog.script is DogScript && cat.script is CatWanderScript)
            }
        }
    }
}
