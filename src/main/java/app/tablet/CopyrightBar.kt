package app.tablet

import app.ui.PictureView
import rs.lib.mp.pixi.Quad
import text.FontStyle
import text.TextField

/**
 * The strip at the bottom with the name of the landscape on show. In overlay mode it lies over the
 * landscape on a fading shade ([overlayAlpha]); otherwise it sits on an opaque dark bar.
 */
class CopyrightBar(private val screen: MainScreen) : PictureView() {
    private val background = Quad().apply { color = 0 }
    private val label = TextField(FontStyle(11f))
    private var overlayMode = false

    /**
     * The alpha of the bar's background in overlay mode.
     */
    val overlayAlpha: Float
        get() = OVERLAY_ALPHA

    val backgroundAlpha: Float
        get() = overlayAlpha

    init {
        name = "copyrightBar"
        addChild(background)
        addChild(label)
    }

    fun setOverlayMode(value: Boolean) {
        if (overlayMode == value) return
        overlayMode = value
        invalidate()
    }

    fun isOverlayMode(): Boolean = overlayMode

    override fun doLayout() {
        val info = if (screen.isInitialized && screen.viewport.hasLandscape()) screen.landscape.info else null
        val name = info?.name
        label.setText(if (name.isNullOrEmpty()) "" else "\u00a9 $name")
        label.validate()
        val w = getWidth()
        val h = getHeight()
        background.alpha = if (overlayMode) overlayAlpha else 1f
        background.setSize(w, h)
        label.x = ((w - label.getWidth()) / 2f).coerceAtLeast(0f)
        label.y = (h - label.getHeight()).coerceAtLeast(0f) / (if (overlayMode) 1f else 2f)
    }

    companion object {
        const val OVERLAY_ALPHA = 0.4f
    }
}
