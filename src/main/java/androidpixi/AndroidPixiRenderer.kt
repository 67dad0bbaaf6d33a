package androidpixi

import android.opengl.GLSurfaceView
import android.os.SystemClock
import rs.core.event.Signal
import rs.core.thread.ThreadController
import rs.core.thread.Threads
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.StageRoot
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The renderer of a GL view: the GL thread's callbacks tell the thread controller its thread, size
 * the stage to the surface, and each frame advance the stage and draw it.
 */
class AndroidPixiRenderer(thread: ThreadController) : Renderer(thread), GLSurfaceView.Renderer {
    /**
     * Dispatched on the GL thread once the surface exists.
     */
    val onSurfaceCreated = Signal()

    var frameCount = 0
        private set

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        thread.onThreadSet(Thread.currentThread())
        Threads.register(thread)
        onSurfaceCreated.dispatch(this)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        stage?.setSize(width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        val stage = stage ?: return
        if (!isEnabled() || isDisposed()) return
        val now = SystemClock.uptimeMillis()
        stage.frameUpdate(now)
        ticker.tick(now)
        if (runCatching { stage.requireRoot() }.isFailure) stage.setRoot(StageRoot(stage))
        stage.displayManager.render()
        frameCount++
    }
}
