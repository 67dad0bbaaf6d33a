package ui

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SizedObject

/**
 * A container of a set size that can be switched active and inactive.
 */
open class ActivatableObject : DisplayObjectContainer(), SizedObject {
    private var active = false

    override var width = 0f
    override var height = 0f

    /**
     * With auto layout on, [setSize] lays the content out at once through [doSizeChange].
     */
    private var autoLayout = false

    fun setAutoLayout(value: Boolean) {
        autoLayout = value
    }

    override fun setSize(width: Float, height: Float) {
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        if (autoLayout) doSizeChange()
    }

    /**
     * Lays the content out for the new size.
     */
    protected open fun doSizeChange() {
    }

    open fun isActive(): Boolean = active

    open fun setActive(value: Boolean) {
        active = value
    }
}
