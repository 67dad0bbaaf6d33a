/*
 * Runs the live wallpaper engine end to end under Robolectric and checks the GlThreadController
 * that hands work to the GL thread. The first test finds the service through a manifest query,
 * creates its engine, and polls with waitFor until the stage and landscape exist. It then checks
 * that drawing follows visibility and that onDestroy disposes the renderer and the stage. The
 * second test shows that work posted while the controller's thread has ended stays queued. That
 * work runs, in post order, only after reset and a new onThreadSet from a live thread.
 */
package app.talbera

import android.content.Intent
import android.content.pm.PackageManager
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import app.scene.VillageLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

@RunWith(RobolectricTestRunner::class)
class WeatherWallpaperServiceTest {
    private fun waitFor(what: String, condition: () -> Boolean) {
        // waitFor has a 40 s wall-clock budget. If time runs out, the check fails with the name of
        // what was awaited.
        val end = System.currentTimeMillis() + 40_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Frames follow the emulated clock, so it moves a frame at a time.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            // A short real sleep lets the GL thread, which runs on its own, catch up between
            // looper steps.
            Thread.sleep(5)
        }
    }

    @Test
    fun theEngineDrawsTheVillageOnlyWhileVisible() {
        // The system finds the wallpaper service the manifest declares and binds it.
        val pm = RuntimeEnvironment.getApplication().packageManager
        // Exactly one service must answer the wallpaper interface, or single() fails.
        val found = pm.queryIntentServices(Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
        val info = found.single().serviceInfo
        assertEquals("android.permission.BIND_WALLPAPER", info.permission)
        // The wallpaper meta-data holds a resource id, which is non-zero when set.
        assertTrue(info.metaData.getInt(WallpaperService.SERVICE_META_DATA) != 0)
        // The class is loaded by the name given in the manifest, so any mismatch with a real class
        // fails here.
        val service = Class.forName(info.name).asSubclass(WallpaperService::class.java)
        val controller = Robolectric.buildService(service).create()
        val engine = controller.get().onCreateEngine() as WeatherWallpaperService.WallpaperEngine
        // onCreate is called by hand with the engine's own holder.
        engine.onCreate(engine.surfaceHolder)
        // The GL view draws into the engine's surface.
        assertTrue(engine.glSurfaceView.holder === engine.surfaceHolder)

        waitFor("the stage") { engine.stage != null }
        val nest = engine.nest!!
        waitFor("the landscape") { nest.hasLandscape() }
        // The app's village, registered at its start, for the home location.
        assertTrue(nest.landscape is VillageLandscape)
        // Nothing draws before the wallpaper becomes visible.
        assertFalse(engine.renderer.isEnabled())

        engine.onVisibilityChanged(true)
        // Waiting for more than two frames shows that drawing continues, not just a single frame.
        waitFor("drawing") { engine.renderer.frameCount > 2 }
        assertTrue(nest.isStarted)
        assertTrue(nest.landscape.isPlay)

        engine.onVisibilityChanged(false)
        waitFor("the pause") { !engine.renderer.isEnabled() }
        assertFalse(nest.isStarted)
        // After the pause, the frame count must not move even though the looper and a real sleep
        // give it chances to.
        val frames = engine.renderer.frameCount
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        Thread.sleep(50)
        assertEquals(frames, engine.renderer.frameCount)

        engine.onVisibilityChanged(true)
        waitFor("drawing again") { engine.renderer.frameCount > frames + 2 }

        val stage = engine.stage!!
        engine.onDestroy()
        // Disposal finishes later than onDestroy, so the test waits for the renderer before
        // checking the stage.
        waitFor("disposal") { engine.renderer.isDisposed() }
        assertTrue(stage.isDisposed())
        controller.destroy()
    }

    @Test
    fun workQueuedWhileNoThreadIsAliveWaitsForTheNextThread() {
        val view = GLSurfaceView(RuntimeEnvironment.getApplication())
        val threadSet = CountDownLatch(1)
        lateinit var gl: GlThreadController
        gl = GlThreadController(view)
        view.setRenderer(object : GLSurfaceView.Renderer {
            override fun onSurfaceCreated(unused: GL10?, config: EGLConfig?) {
                // The GL thread registers itself with the controller when the surface is created.
                gl.onThreadSet(Thread.currentThread())
                threadSet.countDown()
            }

            override fun onSurfaceChanged(unused: GL10?, width: Int, height: Int) {}

            override fun onDrawFrame(unused: GL10?) {}
        })
        assertTrue(threadSet.await(5, TimeUnit.SECONDS))

        val ran = ArrayList<String>()
        val first = CountDownLatch(1)
        gl.post {
            ran.add("alive:" + Thread.currentThread().name)
            first.countDown()
        }
        assertTrue(first.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("alive:GLThread"), ran)

        // A stopped controller over a thread that ended keeps its work.
        val ended = Thread {}
        ended.start()
        ended.join()
        // Once marked done and pointed at a thread that has already ended, the controller runs
        // neither post work nor runOnGlThread work.
        gl.setDone(true)
        gl.onThreadSet(ended)
        val queued = CountDownLatch(1)
        gl.post { ran.add("late") }
        gl.runOnGlThread { ran.add("late gl") }
        // An event queued on the view after that work marks when the GL thread has had its turn.
        // Only the first entry is in ran by then.
        view.queueEvent { queued.countDown() }
        assertTrue(queued.await(5, TimeUnit.SECONDS))
        assertEquals(1, ran.size)

        // The next live thread runs it, in order.
        gl.reset()
        val replayed = CountDownLatch(1)
        view.queueEvent {
            gl.onThreadSet(Thread.currentThread())
            replayed.countDown()
        }
        assertTrue(replayed.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("alive:GLThread", "late", "late gl"), ran)
        // Pauses the view so its GL thread stops.
        view.onPause()
    }
}
