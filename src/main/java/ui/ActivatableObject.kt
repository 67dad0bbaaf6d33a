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

    override fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    open fun isActive(): Boolean = active

    open fun setActive(value: Boolean) {
        active = value
    }
}
