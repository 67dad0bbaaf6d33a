package rs.lib.mp.pixi

import L2.ShaderManager
import rs.core.event.Signal
import rs.core.thread.ThreadController

/**
 * The GL side of a display tree: the thread that draws, the textures and shaders it holds, and the
 * signal that tells drawables the GL surface was lost ([eventDispatcher]).
 */
open class Renderer(private val thread: ThreadController) {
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
        for (t in textureManager.textures.toTypedArray()) t.dispose()
        shaders.clear()
    }
}
