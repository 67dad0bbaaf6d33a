package app.tablet

import app.ui.PictureView
import rs.lib.mp.pixi.Quad

/**
 * The HUD layer over the landscape. Its size is the area the HUD content covers; a dark backdrop
 * shades that area below the top padding while the HUD is visible, and in debug mode a line marks
 * where the padding ends.
 */
class HudLayer : PictureView() {
    private val backdrop = Quad().apply {
        name = "hudBackdrop"
        color = 0
        alpha = BACKDROP_ALPHA
    }
    private val debugLine = Quad().apply {
        name = "hudDebugLine"
        color = 0xff0000
    }
    private var hudVisible = true
    private var debugVisible = false
    private var topPadding = 0f

    init {
        name = "hud"
        addChildAt(backdrop, 0)
    }

    fun isHudVisible(): Boolean = hudVisible

    fun setHudVisible(value: Boolean) {
        if (hudVisible == value) return
        hudVisible = value
        invalidate()
    }

    fun isExpanded(): Boolean = isHudVisible()

    fun setExpanded(value: Boolean) = setHudVisible(value)

    /**
     * The space at the top of the layer that the backdrop leaves clear.
     */
    fun setTopPadding(value: Float) {
        if (topPadding == value) return
        topPadding = value
        invalidate()
    }

    fun setBottomSpace(value: Float) = setTopPadding(value)

    fun getTopPadding(): Float = topPadding

    fun setDebugVisible(value: Boolean) {
        if (debugVisible == value) return
        debugVisible = value
        invalidate()
    }

    fun setDebugEnabled(value: Boolean) = setDebugVisible(value)

    override fun doLayout() {
        val top = topPadding.coerceAtLeast(0f)
        val backdropHeight = (getHeight() - top).coerceAtLeast(0f)
        backdrop.isVisible = hudVisible && backdropHeight > 0f
        backdrop.x = 0f
        backdrop.y = top
        backdrop.setSize(getWidth(), backdropHeight)
        if (backdrop.parent !== this || children.indexOf(backdrop) != 0) addChildAt(backdrop, 0)

        if (debugVisible) {
            if (debugLine.parent == null) addChild(debugLine)
            debugLine.x = 0f
            debugLine.y = top
            debugLine.setSize(getWidth(), DEBUG_LINE_HEIGHT)
        } else if (debugLine.parent != null) {
            removeChild(debugLine)
        }
    }

    companion object {
        const val BACKDROP_ALPHA = 0.15f
        const val DEBUG_LINE_HEIGHT = 2f
    }
}
