package village.farm

import app.AppStart
import app.actions.ArenaActor
import app.actors.SkyFlightScript
import app.pig.scene.PigRocketLaunchScript
import app.pig.scene.PigSitPulledSledScript
import app.pig.scene.PigTractorSkiScript
import app.scene.VillageLandscape
import app.village.moroz.MorozRideThrough
import app.village.moroz.SantaFlight
import cow.CowScript
import cow.TestCowScript
import grandpa.GrandpaScript
import grandpa.SledPullScene
import horse.HorseScript
import horse.TestHorseScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pig.TestPigScript
import script.Script
import ufo.UfoAlienScript
import ufo.UfoFlightScript
import village.tractor.TrailerScript
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class FarmScenesTest {
    /**
     * A scene's [action] and the script [type] it runs on [actor]; [stopped] when the script's
     * end is its cancel by the scene.
     */
    private class Scene(val action: String, val actor: ArenaActor, val type: KClass<out Script>, val stopped: Boolean = false) {
        var before: Script? = null
        var started: Script? = null
    }

    /**
     * Picks each scene's action ("owner/scene") at once and runs the app until the scripts the
     * scenes started on their actors (of the scene's type) have all ended, for at most [seconds];
     * the actions whose script did not start, end, or was cancelled.
     */
    private fun AppStart.unfinished(seconds: Int, vararg scenes: Scene): List<String> {
        val village = onGl { screen.landscape as VillageLandscape }
        // The picks come once the arena has launched its actors' own lives (the UFO circles then).
        runWhile(30) { onGl { village.arena.ufo.script } == null }
        onGl {
            scenes.forEach { it.before = it.actor.script }
            scenes.map { it.action }.distinct().forEach { village.handleAction(it) }
        }
        runWhile(seconds) {
            onGl {
                scenes.forEach { s -> if (s.started == null) s.started = s.actor.script?.takeIf { it !== s.before && s.type.isInstance(it) } }
                scenes.any { it.started?.isFinished != true }
            }
        }
        return onGl { scenes.filter { it.started?.let { s -> !s.isFinished || s.isCancelled != it.stopped } ?: true }.map { it.action } }
    }

    @Test
    fun theFarmAndVisitorScenesRunToTheirEnds() {
        AppStart().use { app ->
            with(app.onGl { (app.screen.landscape as VillageLandscape).arena }) {
                assertEquals(emptyList<String>(), app.unfinished(120,
                    Scene("cow/cow", cow, CowScript::class), Scene("horse/horse_run", horse, HorseScript::class),
                    Scene("dragon/dragon", dragon, SkyFlightScript::class), Scene("witch/witch", witch, SkyFlightScript::class),
                    Scene("yaga/baba_yaga", yaga, SkyFlightScript::class), Scene("ufo/ufo_alien", ufo, UfoAlienScript::class),
                    Scene("moroz/moroz", moroz, MorozRideThrough::class), Scene("santa/santa", santa, SantaFlight::class),
                    Scene("tractor/tractor", tractor, TrailerScript::class), Scene("pig/test_pig", pig, TestPigScript::class)))
                assertEquals(emptyList<String>(), app.unfinished(120,
                    Scene("horse/cart", horse, HorseScript::class), Scene("cow/test_cow", cow, TestCowScript::class),
                    Scene("dragon/gorynych", dragon, SkyFlightScript::class), Scene("ufo/ufo_flight", ufo, UfoFlightScript::class)))
                assertEquals(emptyList<String>(), app.unfinished(120,
                    Scene("horse/horse", horse, HorseScript::class), Scene("cow/cow_figure_skate", cow, CowScript::class),
                    Scene("ufo/ufo_grandpa", grandpa, GrandpaScript::class)))
                assertEquals(emptyList<String>(), app.unfinished(120,
                    Scene("horse/test_horse", horse, TestHorseScript::class), Scene("ufo/ufo_cow", cow, CowScript::class)))
                // The UFO puts the dog and the cat down in the garden, where their lives go on.
                for (pet in listOf(dog, cat)) {
                    val before = app.onGl { pet.script }
                    val landedOn = app.onGl {
                        (app.screen.landscape as VillageLandscape).handleAction("ufo/ufo_${pet.name}")
                        pet.getLevelId().id
                    }
                    app.run(2)
                    assertEquals("garden", landedOn)
                    assertTrue(app.onGl { pet.script != null && pet.script !== before })
                }
            }
        }
    }

    @Test
    fun thePigsScriptsRunToTheirEnds() {
        AppStart().use { app ->
            with(app.onGl { (app.screen.landscape as VillageLandscape).arena }) {
                // Skiing behind the tractor, the skate judge, then sitting on the sled grandpa pulls.
                assertEquals(emptyList<String>(), app.unfinished(120,
                    Scene("tractor/pig_ski", tractor, TrailerScript::class), Scene("tractor/pig_ski", pig, PigTractorSkiScript::class, true)))
                assertEquals(emptyList<String>(), app.unfinished(120, Scene("pig/rocket", pig, PigRocketLaunchScript::class)))
                // The "sled" action picks grandma or the pig at random, so the pig's sled is run here.
                val sled = SledPullScene(pig)
                app.onGl { grandpa.runScript(sled) }
                var sat = false
                app.runWhile(120) { app.onGl { sat = sat || pig.script is PigSitPulledSledScript; !sled.isFinished } }
                assertTrue(sat && app.onGl { sled.isFinished && !sled.isCancelled })
            }
        }
    }
}
