/*
 * Re-renders another display object (clipTarget) through this overlay's own transform and clip
 * rectangle, with a quad bar sized to the overlay. The inner drawable is mirrored vertically at
 * half height, and setOffsetY shifts it. When the drawable renders, it points the Android
 * renderer's custom transform and clip rect at its own world values, draws clipTarget, and then
 * clears both.
 */
package input

import androidpixi.AndroidPixiRenderer
import ui.ActivatableObject
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlDrawable
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Stage

class DrawableOverlay : ActivatableObject() {
    private var clipTarget: DisplayObject? = null
    private var offsetY: Float = 0f
    private val bar: Quad = Quad()
    private val renderer: TransformRenderer = TransformRenderer()

    private inner class TransformRenderer : GlDrawable() {
        override fun doInit() {
        }

        override fun doRender(transform: FloatArray) {
            // Both casts require the drawable to sit on a Stage whose renderer is an
            // AndroidPixiRenderer; otherwise they throw ClassCastException.
            val stage = this.stage as Stage
            val androidRenderer = stage.renderer as AndroidPixiRenderer
            // draw the clip target with this drawable's transform and clip rect
            androidRenderer.customTransform = this.worldTransform
            androidRenderer.customClipRect = this.worldClipRect
            val clipTarget = this@DrawableOverlay.clipTarget
            if (clipTarget != null) {
                androidRenderer.renderDisplayObject(clipTarget)
            }
            // Reset so that objects rendered afterwards use their normal transform and clipping
            // again.
            androidRenderer.customTransform = null
            androidRenderer.customClipRect = null
        }
    }

    init {
        this.setAutoLayout(true)
        // A negative scale flips the target vertically, and 0.5 halves its height.
        renderer.setScaleY(-0.5f)
        this.addChild(renderer)
        this.addChild(bar)
        bar.colorTransform = null
        bar.setVertexValue(0, 0, 0.4f)
        bar.setVertexValue(1, 0, 0.4f)
        bar.setVertexValue(2, 0, 1.0f)
        bar.setVertexValue(3, 0, 1.0f)
    }

    fun setOffsetY(q: Float) {
        if (offsetY == q) {
            return
        }
        offsetY = q
        // The offset is scaled like the content: with scaleY -0.5, q = 10 gives y = 5. An equal
        // value returns early without moving.
        renderer.setY(-q * renderer.getScaleY())
    }

    fun setClipTarget(p: DisplayObject?) {
        clipTarget = p
    }

    override fun doSizeChange() {
        bar.width = this.width
        bar.height = this.height
    }
}
