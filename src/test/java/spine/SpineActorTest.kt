/*
 * Drives a Spine skeleton through the actor API and through the lower-level object API. The actor
 * tests share dummyActor's setup, call loadAsync and idle the main looper so the load callback can
 * run. They then drive the renderer's ticker by hand with millisecond times. The last test needs
 * no landscape: it steps a SpineObject with update() and records the listener's events as they
 * arrive.
 */
package spine

import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineObjectLoadTask
import app.landscape.tasks.Landscape
import app.landscape.tasks.LandscapeController
import context.LandscapeContext
import context.LandscapeRepository
import landscape.LandscapeLoadTaskFactory
import org.junit.After
import org.robolectric.shadows.ShadowLooper
import platform.Platform
import rs.lib.mp.pixi.Renderer
import spine.actor.SpineActor
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.NativeLandscapeInfos

/**
 * Loads the placeholder skeleton (assets landscape/test/dummy.zip) and plays an animation on a
 * track to its end: once through SpineObjectLoadTask and SpineObject, once through a SpineActor
 * standing in a landscape.
 */
@RunWith(RobolectricTestRunner::class)
class SpineActorTest {
    /**
     * A bare landscape whose assets path the test can set through the localPath it inherits.
     */
    private class TestLandscape : Landscape() {
        override fun doInit() {
            view = LandscapeController(this)
        }

        fun setAssetsPath(path: String) {
            localPath = path
        }
    }

    /**
     * A plain SpineActor subclass with nothing overridden.
     */
    private class TestActor(view: LandscapeController, manager: RsSpineManager) : SpineActor(view, manager)

    @After
    fun tearDown() {
        /**
         * The registration is global, so it is removed after each test and the next test registers
         * its own TestLandscape afresh.
         */
        LandscapeRepository.unregister(NativeLandscapeIds.VILLAGE)
    }

    /**
     * Loads the test landscape on a stage of [renderer] and adds to it an actor of the "dummy"
     * skeleton, not yet loaded.
     */
    private fun dummyActor(renderer: Renderer): TestActor {
        // The context is set before the landscape infos load and before any asset is read.
        AppContext.setContext(RuntimeEnvironment.getApplication())
        NativeLandscapeInfos.load()
        LandscapeRepository.register(NativeLandscapeIds.VILLAGE) { TestLandscape() }
        val stage = YoStage(renderer)
        val load = LandscapeLoadTaskFactory.create(LandscapeContext(renderer, renderer.dispatcher), NativeLandscapeIds.VILLAGE)
        load.start()
        // The landscape load finishes on the main looper, and a single idle completes it.
        ShadowLooper.idleMainLooper()
        assertTrue(load.isSuccess)
        val landscape = load.landscape as TestLandscape
        landscape.setAssetsPath("landscape/test")
        stage.addChild(landscape)
        // The spine manager is built from this landscape's info.
        val actor = TestActor(landscape.view, RsSpineManager(landscape.requireInfo()))
        actor.name = "dummy"
        actor.setAssetName("dummy")
        landscape.addChild(actor)
        return actor
    }

    @Test
    fun aSpineActorLoadsItsSkeletonAndPlaysAnAnimationToItsEnd() {
        val renderer = Renderer(Platform.mainThread)
        val actor = dummyActor(renderer)
        var loaded = false
        // The callback can run only once the main looper is idled.
        actor.loadAsync { loaded = true }
        ShadowLooper.idleMainLooper()
        assertTrue(loaded)
        assertTrue(actor.isLoaded())
        // The actor ticks with the renderer; the load leaves it hidden until activated.
        assertTrue(actor.ticker === renderer.ticker)
        assertFalse(actor.isVisible())
        actor.activateActor()
        assertTrue(actor.isVisible())

        var ended = 0
        // The listener is called when the animation ends; ended counts those calls.
        val entry = actor.playAnimation(0, "idle/default", listener = { ended++ })
        assertEquals("idle/default", actor.getTrackAnimNames()[0])
        assertTrue(actor.getFirstTrackEntry() === entry)
        // The ticker is switched on before it is ticked by hand.
        renderer.ticker.isRunning = true
        renderer.ticker.tick(1000L)
        renderer.ticker.tick(2000L)
        assertEquals(0, ended)
        // The first tick only starts the clock: one second of the animation has played.
        assertEquals(1f, entry.trackTime, 0.001f)
        // At 3000 the track time reaches 2 and the animation ends, so the listener has fired once
        // and the entry is complete.
        renderer.ticker.tick(3000L)
        assertEquals(1, ended)
        assertTrue(entry.isComplete)
        actor.dispose()
        assertTrue(actor.isDisposed)
    }

    @Test
    fun anActorDisposedWhileItsSkeletonLoadsSkipsTheSetup() {
        val actor = dummyActor(Renderer(Platform.mainThread))
        var loaded = false
        actor.loadAsync { loaded = true }
        // dispose() comes before the looper runs, so the pending load completes after disposal and
        // its callback never runs.
        actor.dispose()
        ShadowLooper.idleMainLooper()
        assertFalse(loaded)
    }

    @Test
    fun aSkeletonLoadsFromAssetsAndPlaysToItsEndWithItsEvent() {
        AppContext.setContext(RuntimeEnvironment.getApplication())
        val manager = RsSpineManager(LandscapeInfo("test"))
        val spineObject = SpineObject(manager)
        val task = SpineObjectLoadTask(manager, "assets://landscape/test/dummy.zip", "", emptyArray(), spineObject)
        task.start()
        // This task finishes within start(), without idling the looper.
        assertTrue(task.isSuccess)
        assertTrue(spineObject.isLoaded())
        assertTrue(spineObject.state.hasAnimation("idle/default"))
        assertEquals(2, spineObject.skeleton.getSlotCount())

        val seen = ArrayList<String>()
        val entry = spineObject.setAnimation(0, "idle/default", false, false)
        // Each event is recorded as its type number and name, joined by a colon.
        entry.setListener { _, type, _, name -> seen.add("$type:$name") }
        spineObject.update(0f)
        spineObject.update(1f)
        // After steps of 0 and 1, the start event and the snd event have both arrived, but the
        // entry is not yet complete.
        assertEquals(listOf("0:idle/default", "5:snd"), seen)
        assertFalse(entry.isComplete)
        spineObject.update(1f)
        // A second step of 1 brings the track time to 2, the same point at which the actor test's
        // animation ended.
        assertTrue(entry.isComplete)
        assertEquals("3:idle/default", seen.last())
        assertEquals(60, entry.frameCount)
    }
}
