/*
 * Base for display objects drawn with GL. render sets up GL state on its first call, composes the
 * world, view and projection matrices, and hands the result to the subclass's doRender. A
 * surface-dropped event from the renderer clears the initialized flag, so the next render calls
 * doInit again to rebuild the shader and buffers. Disposal releases the shader only if GL was set
 * up.
 */
package rs.lib.mp.pixi

import rs.lib.mp.gl.Shader
import rs.core.event.Callback

abstract class GlDrawable : DisplayObject() {
    protected var isGlInitialized = false
    lateinit var renderer: Renderer
    protected var shader: Shader? = null
    private val tempTransform = MatrixUtils.createMatrix()
    private val transpose: FloatArray = FloatArray(16)
    private val transform4: FloatArray = FloatArray(16)
    var useCulling = true
    private val onSurfaceDropped = Callback { handleSurfaceDropped() }

    private fun releaseGl() {
        isGlInitialized = false
        renderer.eventDispatcher.removeListener(onSurfaceDropped)
    }

    /**
     * The renderer must be assigned before doInit, since subclasses load their shaders through it.
     */
    private fun initGl(renderer: Renderer) {
        isGlInitialized = true
        renderer.eventDispatcher.addListener(onSurfaceDropped)
        this.renderer = renderer

        doInit()
    }

    private fun handleSurfaceDropped() {
        releaseGl()
    }

    override fun doDispose() {
        // Guarded because renderer is lateinit and is only assigned once render has run.
        if (isGlInitialized) {
            renderer.shaderManager().release(shader, true)
            shader = null
            releaseGl()
        }
    }

    fun render(renderer: Renderer, projection: FloatArray) {
        if (!isGlInitialized) initGl(renderer)

        var world = worldTransform
        val viewTransform = renderer.viewTransform
        if (viewTransform != null) {
            // Combine the renderer's view transform with the world transform
            val tt = tempTransform
            // Affine product of view and world, each stored as six floats of a 2x3 matrix: rows at
            // 0-2 and 3-5, with translation in 2 and 5.
            tt[0] = viewTransform[0] * world[0] + viewTransform[1] * world[3]
            tt[1] = viewTransform[0] * world[1] + viewTransform[1] * world[4]
            tt[2] = viewTransform[0] * world[2] + viewTransform[1] * world[5] + viewTransform[2]

            tt[3] = viewTransform[3] * world[0] + viewTransform[4] * world[3]
            tt[4] = viewTransform[3] * world[1] + viewTransform[4] * world[4]
            tt[5] = viewTransform[3] * world[2] + viewTransform[4] * world[5] + viewTransform[5]
            world = tt
        }

        val tt2 = transform4
        MatrixUtils.copy(world, tt2)

        val t = transpose
        MatrixUtils.transpose(t, 0, tt2, 0)

        MatrixUtils.multiply(tt2, projection, t)

        doRender(tt2)
    }

    protected fun requireShader(): Shader {
        return checkNotNull(shader)
    }

    protected abstract fun doInit()

    protected abstract fun doRender(transform: FloatArray)

}
