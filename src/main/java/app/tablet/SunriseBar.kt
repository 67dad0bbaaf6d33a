package app.tablet

import app.ui.PictureView
import locale.AppFlags
import rs.lib.mp.pixi.Quad
import text.FontStyle
import text.TextField

/**
 * The placeholder bar of the reduced HUD while the location's weather is not ready yet: a "Loading"
 * line over a faint strip.
 */
class SunriseBar : PictureView() {
    private val background = Quad().apply {
        color = 0
        alpha = 0.3f
    }
    private val label = TextField(FontStyle(14f))

    init {
        name = "sunriseBar"
        addChild(background)
        addChild(label)
        update()
    }

    /**
     * Renews the text in the current language.
     */
    fun update() {
        val text = AppFlags.translate("Loading...")
        if (label.getText() != text) {
            label.setText(text)
            invalidate()
        }
    }

    override fun doLayout() {
        label.validate()
        val pad = PADDING
        label.x = pad
        label.y = pad
        val w = label.getWidth() + 2 * pad
        val h = label.getHeight() + 2 * pad
        setMeasuredSize(w, h)
        background.setSize(getWidth(), getHeight())
    }

    companion object {
        const val PADDING = 8f
    }
}
