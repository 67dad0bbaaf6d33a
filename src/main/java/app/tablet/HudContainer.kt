package app.tablet

import layout.Layout
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.RsFlowContainer

/**
 * A HUD flow container that tells the screen when it needs a new layout: [onContentChange] fires
 * when a child is added or removed and when a layout pass changes its size.
 */
open class HudContainer(layout: Layout) : RsFlowContainer(layout) {
    val onContentChange = Signal()

    val onResize: Signal
        get() = onContentChange

    private var lastWidth = 0f
    private var lastHeight = 0f

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        onContentChange.dispatch(this)
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        onContentChange.dispatch(this)
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        onContentChange.dispatch(this)
    }

    override fun doLayout() {
        super.doLayout()
        val w = getWidth()
        val h = getHeight()
        if (w != lastWidth || h != lastHeight) {
            lastWidth = w
            lastHeight = h
            onContentChange.dispatch(this)
        }
    }
}
