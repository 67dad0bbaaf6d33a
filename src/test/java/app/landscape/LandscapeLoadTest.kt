/*
 * Checks the landscape load path under Robolectric, from an id to a landscape that plays in a
 * nest. The id is resolved through LandscapeRepository, and the load task builds the landscape on
 * the renderer's stage. A LandscapeNest then attaches, starts and stops it. TestLandscape is
 * registered under the VILLAGE id, so a load that falls back to the default builds it instead of
 * the built-in class. tearDown removes that registration so later tests in the same process see
 * the repository unchanged. The renderer's ticker then drives a single frame to show that the
 * landscape's parts tick while attached.
 */
package app.landscape

import app.landscape.tasks.AbstractLandscapeTask
import app.landscape.tasks.Landscape
import app.landscape.tasks.LandscapeController
import context.LandscapeContext
import context.LandscapeRepository
import landscape.LandscapeLoadTaskFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import platform.Platform
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.core.LandscapeNest
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.NativeLandscapeInfos

@RunWith(RobolectricTestRunner::class)
class LandscapeLoadTest {
    /**
     * Minimal landscape whose only part counts ticks, so frame delivery can be observed without a
     * real scene.
     */
    private class TestLandscape : Landscape() {
        var ticks = 0

        /**
         * Sets the view before adding the part; the pixelHeight assertion below goes through this
         * LandscapeController.
         */
        override fun doInit() {
            view = LandscapeController(this)
            rootPart.add(object : AbstractLandscapeTask("counter") {
                override fun doTick() {
                    ticks++
                }
            })
        }
    }

    @After
    fun tearDown() {
        // JUnit runs this even when the test fails, so the override of the default id never leaks
        // into other tests.
        LandscapeRepository.unregister(NativeLandscapeIds.VILLAGE)
    }

    @Test
    fun aLandscapeLoadsByIdOntoTheStageShowsInANestTicksAndPauses() {
        // The infos must be loaded before the load task resolves the fallback id, since the
        // Classic manifest name comes from them.
        NativeLandscapeInfos.load()
        LandscapeRepository.register(NativeLandscapeIds.VILLAGE) { TestLandscape() }
        val renderer = Renderer(Platform.mainThread)
        val stage = YoStage(renderer)
        val context = LandscapeContext(renderer, renderer.dispatcher)

        // An id no landscape class answers to loads the default landscape.
        val task = LandscapeLoadTaskFactory.create(context, "com.example.unknown")
        task.start()
        // The load task completes through work posted to the main looper, so the looper is drained
        // before its result is read.
        ShadowLooper.idleMainLooper()

        assertTrue(task.isSuccess)
        assertEquals(NativeLandscapeIds.VILLAGE, task.landscapeId)
        val landscape = task.landscape
        assertTrue(landscape is TestLandscape)
        assertSame(stage, landscape.stage)
        assertEquals("Classic", landscape.requireInfo().manifest.name)
        // The Classic picture is 960 px high; the view reads it from the manifest.
        assertEquals(960, landscape.pixelHeight)

        val nest = LandscapeNest(context)
        stage.addChild(nest)
        nest.setLandscape(landscape)
        nest.start()
        assertSame(nest, landscape.parent)
        assertTrue(landscape.isAttached)
        assertTrue(landscape.isPlay)
        assertSame(landscape.info, context.info)

        // Its parts tick with the renderer's frames while it is attached; stopping the nest pauses it.
        renderer.ticker.isRunning = true
        renderer.ticker.tick(16L)
        assertEquals(1, (landscape as TestLandscape).ticks)
        nest.stop()
        assertFalse(landscape.isPlay)
        nest.start()
        assertTrue(landscape.isPlay)
    }
}
