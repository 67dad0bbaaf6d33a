package sky

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A display of the [sky] covering a box of [width] x [height]; it listens to the sky only while
 * active ([onActiveChanged]) and lays out its content in [updateLayout].
 */
abstract class SkyObject(val sky: Sky) : DisplayObjectContainer() {
    var width = 0f
        private set
    var height = 0f
        private set

    var isActive = false
        private set

    /**
     * The display the object's content is drawn into.
     */
    val container: DisplayObjectContainer
        get() = this

    fun landscapeVm(): SkyLandscapeVm = sky.vm

    fun setSize(width: Float, height: Float) {
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        refreshLayout()
    }

    fun setActive(value: Boolean) {
        if (isActive == value) return
        isActive = value
        onActiveChanged(value)
    }

    fun refreshLayout() {
        updateLayout()
    }

    protected open fun onActiveChanged(active: Boolean) {}

    protected open fun updateLayout() {}
}
