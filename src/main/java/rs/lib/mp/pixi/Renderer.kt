package rs.lib.mp.pixi

import rs.lib.mp.gl.ShaderManager
import rs.core.event.Signal
import rs.core.thread.ThreadController
import location.Location
import yo.lib.mp.model.moment.MomentController
import yo.lib.mp.model.moment.MomentModel

/**
 * The GL side of a display tree: the thread that draws, the textures and shaders it holds, and the
 * signal that tells drawables the GL surface was lost ([eventDispatcher]).
 */
open class Renderer(val thread: ThreadController) {
    /**
     * A label for logs, e.g. the window the renderer draws.
     */
    var name: String = "renderer"

    /**
     * The root of the display tree this renderer draws; the stage sets itself here.
     */
    var stage: Stage? = null

    /**
     * The thread the GL-side events are dispatched on.
     */
    val dispatcher: ThreadController
        get() = thread

    /**
     * The moment the drawn landscape shows.
     */
    val momentController = MomentController()

    /**
     * The location the landscape shows.
     */
    val location = Location()

    val locationHolder: Location
        get() = location

    val momentModel = MomentModel(location, momentController.moment)

    /**
     * Frame ticks while the renderer is enabled.
     */
    val ticker = Ticker()

    /**
     * The drawing thread with its timer for delayed actions.
     */
    val renderThread: util.RenderThread by lazy { util.RenderThread(thread) }

    /**
     * A disabled renderer draws nothing and its ticker stands still.
     */
    var isEnabled = false
        @JvmName("isEnabledValue") get
        private set

    fun isEnabled(): Boolean = isEnabled

    fun setEnabled(value: Boolean) {
        if (isEnabled == value) return
        isEnabled = value
        ticker.isRunning = value
    }

    /**
     * Runs the action on the renderer's thread.
     */
    fun post(action: () -> Unit) = thread.post(action)

    fun post(runnable: platform.PlatformRunnable) = thread.post { runnable.run() }

    val eventDispatcher = Signal()
    val glEventDispatcher: Signal
        get() = eventDispatcher
    val textureManager = TextureManager()
    private val shaders = ShaderManager()

    /**
     * A transform applied before every object's own, or null.
     */
    var viewTransform: FloatArray? = null

    var isDisposed = false
        @JvmName("isDisposedValue") get
        private set

    fun isDisposed(): Boolean = isDisposed

    /**
     * True while the renderer draws: enabled and not disposed.
     */
    fun isReady(): Boolean = isEnabled && !isDisposed

    fun threadController(): ThreadController = thread

    val threadController: ThreadController
        @JvmName("threadControllerValue") get() = thread

    fun shaderManager(): ShaderManager = shaders

    /**
     * Tells drawables that the GL surface and all it held are gone.
     */
    fun surfaceLost() {
        shaders.clear()
        eventDispatcher.dispatch(null)
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        setEnabled(false)
        for (t in textureManager.textures.toTypedArray()) t.dispose()
        shaders.clear()
    }
}
