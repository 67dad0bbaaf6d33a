package rs.lib.mp.ui

import app.ui.PictureView
import layout.Layout
import rs.lib.mp.pixi.DisplayObject

/**
 * A control whose children are placed by its [Layout]; unless fixed with setSize, its size is the
 * one the layout measures. Adding or removing a child lays it out again.
 */
open class RsFlowContainer(private var layout: Layout? = null) : PictureView() {
    fun getLayout(): Layout? = layout

    fun setLayout(value: Layout?) {
        layout = value
        invalidate()
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidate()
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        invalidate()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidate()
    }

    override fun doLayout() {
        val l = layout
        if (l == null) {
            for (child in children) if (child is PictureView) child.validate()
            return
        }
        val size = l.apply(this, getExplicitWidth(), getExplicitHeight())
        setMeasuredSize(size[0], size[1])
    }
}

/**
 * The other names callers use for a container laid out by a layout.
 */
typealias Container = RsFlowContainer

typealias UiContainer = RsFlowContainer

typealias LayoutContainer = RsFlowContainer
