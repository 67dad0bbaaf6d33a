/*
 * Tests the Village landscape's parts, visitors and spawners, reading and driving everything on
 * the GL thread through onGl. parts walks the landscape's task tree and all walks the display
 * tree; tests use them to find a pond, decor actors, a label or flying birds. setSeason and
 * showDay change the landscape context and the moment, then apply them, before the app is run for
 * some seconds. Birds are tracked from everyFrame callbacks, because a bird can cross the narrow
 * test view between checks.
 */
package village

import app.AppStart
import app.actions.ArenaActor
import app.landscape.tasks.AbstractLandscapeTask
import app.scene.PondWater
import app.scene.VillageLandscape
import app.village.moroz.MorozRideThrough
import app.village.moroz.giftController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MotionEvent
import text.TextField
import village.bird.Bird
import village.bird.BirdFlySession
import village.tower.WaterTower
import village.tractor.TrailerScript
import java.util.Calendar
import java.util.TimeZone

/**
 * The village's parts, visitors and spawners, each from the start.
 */
@RunWith(RobolectricTestRunner::class)
class VillagePartsTest {
    /**
     * The cast throws if the start's landscape is not a VillageLandscape.
     */
    private fun AppStart.village() = onGl { screen.landscape as VillageLandscape }

    /**
     * Preorder walk: each task comes before all of its descendants.
     */
    private fun parts(p: AbstractLandscapeTask): List<AbstractLandscapeTask> = listOf(p) + p.children.flatMap { parts(it) }

    /**
     * A non-container contributes only itself.
     */
    private fun all(o: DisplayObject): List<DisplayObject> = listOf(o) + ((o as? DisplayObjectContainer)?.children?.flatMap { all(it) } ?: emptyList())

    /**
     * The season only takes effect once the context is applied.
     */
    private fun AppStart.setSeason(village: VillageLandscape, season: String) = onGl { village.context.season = season; village.context.apply() }

    /**
     * Shows the local [hour] of 2026's [month] (1-based) and [day].
     */
    private fun AppStart.showDay(month: Int, day: Int, hour: Int) = onGl {
        val moment = window.momentController.moment
        // clear() zeroes minutes, seconds and milliseconds, and the month is made 0-based for
        // Calendar. For example, showDay(6, 1, 1) sets month field 5, day 1, hour 1.
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(2026, month - 1, day, hour, 0) }
        moment.setLocalTime(c.timeInMillis)
        moment.apply()
    }

    @Test
    fun thePondWavesByWindAndFreezesInWinterAndTheDecorStandsOnItsSpots() {
        AppStart().use { app ->
            val village = app.village()
            // single() fails if the part tree holds no PondWater or more than one.
            val pond = app.onGl { parts(village.getController().rootPart).filterIsInstance<PondWater>().single() }
            app.onGl { village.context.windSpeed = 10f; village.context.apply() }
            app.run(3)
            // After three seconds of a wind speed of 10, the water sheet must have some wave
            // power.
            assertTrue(app.onGl { pond.getWaterMesh().getSheet()!!.getPower() } > 0f)
            app.setSeason(village, "winter")
            app.run(1)
            app.onGl {
                // In winter the wave power is exactly zero and the pond's content is hidden.
                assertEquals(0f, pond.getWaterMesh().getSheet()!!.getPower())
                assertFalse(pond.content!!.isVisible)
            }
            // The stump stands on the path's node 35, the well a little in front of node 33.
            app.onGl {
                val actors = all(village.arena.container).filterIsInstance<ArenaActor>()
                val graph = village.arena.getPathGraph()
                val stump = actors.single { it.name == "stump" }
                val well = actors.single { it.name == "well" }
                // The stump's x must equal node 35's first coordinate. The well's z must equal
                // node 33's second coordinate plus 2.
                assertEquals(graph.getNode(35).getPosition().getData()[0], stump.worldX)
                assertEquals(graph.getNode(33).getPosition().getData()[1] + 2f, well.worldZ)
            }
        }
    }

    @Test
    fun theHouseDressesForTheSeasonAndATapOnAWindowTogglesItsLight() {
        AppStart().use { app ->
            val village = app.village()
            val house = app.onGl { village.house.house }
            fun skin() = app.onGl { house.spineObject.skeleton.getSkin() }
            app.setSeason(village, "summer")
            // The skin string is passed as the assertion message so a failure shows the whole
            // skin.
            assertTrue(skin(), skin().contains("/summer,"))
            app.setSeason(village, "winter")
            assertTrue(skin(), skin().contains("/winter,"))
            // The TV's light shows only with a channel on.
            app.onGl {
                val skeleton = house.spineObject.skeleton
                // The "tv" attachment is present exactly when the "light" slot shows "light".
                assertEquals(skeleton.getAttachment("tv") != null, skeleton.getAttachment("light") == "light")
            }
            fun window() = app.onGl { house.spineObject.skeleton.getAttachment("window_1") }
            // At night, where a window shows its light.
            app.showDay(6, 1, 1)
            app.run(1)
            val before = window()
            // A finger lifted over the first window (the placeholder art gives the house no size
            // for the stage to find it by).
            app.onGl { house.localToGlobal(0f, 0f).let { house.handleMotion(MotionEvent(MotionEvent.ACTION_UP, it[0], it[1])) } }
            // The tap must switch the first window's attachment.
            assertNotEquals(before, window())
        }
    }

    @Test
    fun holidayVisitorsDropTheirGiftsIntoTheGiftContainer() {
        AppStart().use { app ->
            val arena = app.village().arena
            // The actors are made anew without their lives (the arena's debug switch), so that nobody takes the gifts.
            app.onGl { arena.onIgnoreActorsChange(true) }
            app.run(1)
            // Snapshots the current gifts, runs the ride and polls for any gift not in the
            // snapshot. Each of up to 900 rounds idles the looper 4 × 16 ms, so it gives up after
            // 57,600 ms of looper time.
            fun dropsAGift(ride: () -> Unit): Boolean {
                val before = app.onGl { arena.giftController.getGifts().toSet() }
                app.onGl(ride)
                repeat(900) {
                    if (app.onGl { arena.giftController.getGifts().any { it !in before } }) return true
                    repeat(4) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); Thread.sleep(2) }
                }
                return false
            }
            // roadRide is set before the script runs, so the ride goes along the road.
            assertTrue(dropsAGift { arena.moroz.load { arena.moroz.runScript(MorozRideThrough().apply { roadRide = true }) } })
            assertTrue(dropsAGift { arena.santa.load { arena.santa.playScript() } })
        }
    }

    @Test
    fun theTractorPullsItsTrailerWithLightsOnAtNight() {
        AppStart().use { app ->
            val tractor = app.village().arena.tractor
            // The trailer script is started only in the load callback, with variant 1.
            app.onGl { tractor.loadAsyncInternal { tractor.runScript(TrailerScript().apply { setVariant(1) }) } }
            // At 01:00 the lights must be on; at 13:00 they must be off.
            app.showDay(6, 1, 1)
            app.run(2)
            assertTrue(app.onGl { tractor.script } is TrailerScript)
            assertTrue(app.onGl { tractor.isLightsOn() })
            app.showDay(6, 1, 13)
            app.run(1)
            assertFalse(app.onGl { tractor.isLightsOn() })
        }
    }

    @Test
    fun theWaterTowerLabelsTheLocationOnTwoLines() {
        AppStart().use { app ->
            val village = app.village()
            val tower = WaterTower()
            app.onGl {
                // The tower gets a container holding a child named "body" before it joins the root
                // part.
                tower.displayObject = DisplayObjectContainer().also { it.addChild(DisplayObjectContainer().apply { name = "body" }) }
                village.getController().rootPart.add(tower)
            }
            app.run(1)
            app.onGl {
                val name = app.window.renderer.location.getInfo().name
                val label = all(tower.getContainer()).single { it.name == "label" } as TextField
                // Only the first space becomes a line break: "Saint Petersburg" reads
                // "Saint\nPetersburg", and a name with no space stays on one line.
                assertEquals(name.replaceFirst(" ", "\n"), label.getText())
            }
        }
    }

    @Test
    fun aSpawnedBirdStartsOffTheView() {
        AppStart().use { app ->
            val arena = app.village().arena
            // Where the first flying bird is first seen, its heading and the view's span at its depth.
            var start: Triple<Float, Float, base.Range>? = null
            app.everyFrame {
                // Only the first flying bird seen is recorded; later frames leave start unchanged.
                if (start == null) all(arena.container).filterIsInstance<Bird>().firstOrNull { it.script is BirdFlySession }
                    ?.let { start = Triple(it.worldX, it.directionSign, it.getSafeViewportRange()) }
            }
            // Waits up to 40 seconds for a flying bird to appear.
            app.runWhile(40) { app.onGl { start == null } }
            val (x, sign, view) = app.onGl { start!! }
            // It comes from off the view, on the side it flies away from.
            assertTrue("$x, $sign, ${view.min}..${view.max}", if (sign > 0) x < view.min else x > view.max)
        }
    }

    @Test
    fun birdsFlyInAndBunniesComeOftenerAtEaster() {
        AppStart().use { app ->
            val arena = app.village().arena
            // A bird comes within the spawner's countdown and flies: it moves, or is gone off the
            // view. Each frame notes the flying birds where first seen (a bird may cross in a second).
            val seen = HashMap<Bird, Float>()
            app.everyFrame {
                // putIfAbsent keeps each bird's first-seen x, so later movement shows as a
                // difference.
                all(arena.container).filterIsInstance<Bird>().filter { it.script is BirdFlySession }.forEach { seen.putIfAbsent(it, it.worldX) }
            }
            // Runs until some noted bird is disposed or has moved, for at most 40 seconds.
            app.runWhile(40) { app.onGl { seen.none { (bird, x) -> bird.isDisposed() || bird.worldX != x } } }
            assertTrue(app.onGl { seen.any { (bird, x) -> bird.isDisposed() || bird.worldX != x } })
            app.showDay(4, 5, 12)
            // showDay(4, 5, 12) must give a spawn rate of 0.5, and showDay(4, 20, 12) a rate of
            // 0.01.
            assertEquals(0.5f, app.onGl { arena.flagLayer.getSpawnRate() })
            app.showDay(4, 20, 12)
            assertEquals(0.01f, app.onGl { arena.flagLayer.getSpawnRate() })
        }
    }
}
