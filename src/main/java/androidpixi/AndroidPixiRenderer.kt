package androidpixi

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.SystemClock
import rs.core.event.Signal
import rs.core.thread.ThreadController
import rs.core.thread.Threads
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.StageRoot
import rs.lib.mp.pixi.StationItem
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

    /**
     * While set, [renderDisplayObject] draws under this affine transform (2x3) instead of the view
     * transform.
     */
    var customTransform: FloatArray? = null

    /**
     * While set, [renderDisplayObject] draws only inside this stage rectangle.
     */
    var customClipRect: StationItem? = null

    /**
     * Draws the object and its children once more, on the GL thread, under [customTransform] and
     * inside [customClipRect]; returns how many objects were drawn.
     */
    fun renderDisplayObject(dob: DisplayObject): Int {
        val stage = stage ?: return 0
        val savedTransform = viewTransform
        viewTransform = customTransform
        val clip = customClipRect
        if (clip != null) {
            // GL counts scissor rows from the bottom of the surface.
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            GLES20.glScissor(
                clip.x.toInt(),
                (stage.height - clip.y - clip.height).toInt(),
                clip.width.toInt(),
                clip.height.toInt(),
            )
        }
        try {
            return stage.displayManager.renderObject(dob)
        } finally {
            if (clip != null) GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
            viewTransform = savedTransform
        }
    }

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
