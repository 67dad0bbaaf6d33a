package village

import app.AppStart
import app.scene.VillageLandscape
import app.scene.basement
import grandpa.GrandpaSki
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.task.DelayTask

/**
 * The village's promo shots and season tracks, from the start through the landscape's snapshot
 * and track calls.
 */
@RunWith(RobolectricTestRunner::class)
class VillageSeasonsTest {
    @Test
    fun aNewYearShotSetsItsSceneUpAndCallsBackAndTheWinterTrackPutsTheActorsToTheirWinterActions() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            app.run(2)
            // The callback finds the shot set up: the basement raised to its New Year level.
            var setUpWhenCalledBack = false
            app.onGl { village.takeSnapshot("village_new_year") { setUpWhenCalledBack = village.basement().level == 130f } }
            app.run(2)
            app.onGl {
                assertTrue(setUpWhenCalledBack)
                assertNotNull(village.view.camera().focus)
                assertEquals(60f, village.view.camera().focusSize)
                assertEquals(-270f, village.arena.ufo.worldX)
                // Every room's light is locked to the shot's choice.
                assertTrue(village.house.house.rooms().all { it.controller.forced })
            }
            // The summer shot shows three of the sky's cumulus clouds, grandpa sunbathing before them.
            var summerSetUp = false
            app.onGl {
                village.takeSnapshot("village_summer") {
                    val clouds = village.getSkyInfo().layer().weather.clouds().parts().getParts()
                    summerSetUp = clouds.count { it.isVisible } == 3 && village.arena.grandpa.worldX == -230f
                }
            }
            app.run(2)
            assertTrue(summerSetUp)
            // The autumn storm's shot loads its lightning in the sky behind the landscape.
            var stormSetUp = false
            app.onGl { village.takeSnapshot("village_autumn_storm") { stormSetUp = village.basement().level == 50f } }
            app.run(2)
            assertTrue(stormSetUp)
            app.onGl { village.onTrackChanged("winter") }
            app.run(1)
            app.onGl {
                assertTrue(village.arena.grandpa.script is GrandpaSki)
                assertTrue(village.arena.grandma.defaultAnim.matches(Regex("idle/[0-2]")))
                // The sky effect is off but its rate is set, as for every track.
                assertFalse(village.getSkyInfo().layer().skyParams().isEnabled())
                assertEquals(0.16f, village.getSkyInfo().layer().skyParams().getRate())
            }
        }
    }

    @Test
    fun aShotCallsBackWhenItIsSetUpAndAnUnknownShotAtOnce() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            var calls = 0
            app.onGl { village.takeSnapshot("village_none") { calls++ } }
            assertEquals(1, calls)
            // The sunset shot waits for what the arena still loads (a second's load here), then has
            // grandpa swim 40 left of and 100 before spot 18.
            var at: List<Float>? = null
            app.onGl {
                village.arena.asyncLoader.add(DelayTask(1000L))
                village.takeSnapshot("village_sunset") { at = listOf(village.arena.grandpa.worldX, village.arena.grandpa.worldZ) }
            }
            assertNull(at)
            app.runWhile(10) { at == null }
            val spot = app.onGl { village.arena.layoutProvider.spot(18).position().xy() }
            assertEquals(listOf(spot[0] - 40f, spot[1] - 100f), at)
        }
    }

    @Test
    fun anUnknownTrackTurnsTheSkyEffectOff() {
        AppStart().use { app ->
            val village = app.onGl { app.screen.landscape as VillageLandscape }
            val skyParams = app.onGl { village.getSkyInfo().layer().skyParams() }
            app.onGl { village.onTrackChanged("autumn") }
            assertTrue(app.onGl { skyParams.isEnabled() })
            app.onGl { village.onTrackChanged("spring") }
            assertFalse(app.onGl { skyParams.isEnabled() })
        }
    }
}
