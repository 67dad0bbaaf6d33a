package app.tablet

import rs.lib.mp.pixi.StationItem
import yo.lib.mp.gl.landscape.core.LandscapeNest

/**
 * The part of the screen the landscape is shown in. [setViewport] sets the frame, [applyViewport]
 * moves the nest there and sizes the landscape's view to it; [visibleHeight] is how much of it is
 * not covered by the bottom bars.
 */
class LandscapeViewport(private val screen: MainScreen) {
    var x = 0f
        private set
    var y = 0f
        private set
    var width = 0f
        private set
    var height = 0f
        private set
    var visibleHeight = 0
        private set

    private val nest: LandscapeNest
        get() = screen.viewport

    fun setVisibleHeight(value: Int) {
        visibleHeight = value
    }

    fun setViewport(x: Float, y: Float, width: Float, height: Float) {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }

    fun setFrame(x: Float, y: Float, width: Float, height: Float) {
        setViewport(x, y, width, height)
        applyViewport()
    }

    fun applyViewport() {
        val n = nest
        n.x = x
        n.y = y
        if (n.hasLandscape() && width > 0f && height > 0f) {
            n.landscape.setViewSize(width.toInt(), height.toInt())
        }
    }

    /**
     * Clips the landscape to the rectangle, in the nest's coordinates.
     */
    fun setClipRect(rect: StationItem?) {
        nest.clipRect = rect
    }
}
