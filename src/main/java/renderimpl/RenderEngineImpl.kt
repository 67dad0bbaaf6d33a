/*
 * render and renderObject both return 0 when there is no stage or the renderer is disposed;
 * otherwise they rebuild the shared projection from the stage size and return the count from the
 * recursive draw.
 */
package renderimpl

import display.DisplayManager
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlDrawable
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.StageRoot
import rs.lib.mp.pixi.TextureImage

/**
 * Walks the stage's visible tree in child order and draws each renderable object through the
 * renderer, with the stage's projection.
 */
class RenderEngineImpl(private val renderer: Renderer) : DisplayManager {
    private var root: StageRoot? = null
    private val projection = FloatArray(16)

    override fun setRoot(root: StageRoot?) {
        this.root = root
    }

    override fun render(): Int {
        val stage = root?.stage ?: return 0
        if (renderer.isDisposed()) return 0
        orthographic(stage.width.toFloat(), stage.height.toFloat())
        return draw(stage)
    }

    override fun renderObject(dob: DisplayObject): Int {
        val stage = root?.stage ?: return 0
        if (renderer.isDisposed()) return 0
        orthographic(stage.width.toFloat(), stage.height.toFloat())
        return draw(dob)
    }

    private fun draw(dob: DisplayObject): Int {
        // A hidden or fully transparent object skips its whole subtree, so its children are
        // neither drawn nor counted.
        if (!dob.isVisible || dob.worldAlpha <= 0f) return 0
        var count = 0
        if (dob.isRenderable) {
            when (dob) {
                is GlDrawable -> dob.render(renderer, projection)
                is TextureImage -> dob.requireRegion().texture.bind(0)
            }
            // Counts every renderable object, including a TextureImage that only binds its texture
            // to unit 0.
            count++
        }
        if (dob is DisplayObjectContainer) {
            // Iterates over a copy of the children, so changes to the list during drawing don't
            // break the loop.
            for (child in dob.children.toTypedArray()) count += draw(child)
        }
        return count
    }

    /**
     * Maps stage pixels to clip space, y down.
     */
    private fun orthographic(width: Float, height: Float) {
        projection.fill(0f)
        // A stage width of 800 gives a scale of 0.0025, so with the -1 offset x 0 maps to -1 and x
        // 800 maps to 1. A height of 600 maps y 0 to 1 and y 600 to -1. A zero size gives a zero
        // scale instead of infinity.
        projection[0] = if (width == 0f) 0f else 2f / width
        projection[5] = if (height == 0f) 0f else -2f / height
        projection[10] = 1f
        projection[12] = -1f
        projection[13] = 1f
        projection[15] = 1f
    }

    override fun dispose() {
        root = null
    }
}
