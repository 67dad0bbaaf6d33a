package rs.lib.mp.gl.ui

import app.ui.ControlManager
import rs.lib.mp.pixi.Quad

/**
 * The background of a button: a rectangle of the button's size whose colour and alpha come from the
 * stage's control properties under [setColorKey] and [setAlphaKey], or from the values set here. An
 * explicit background alpha (not NaN) wins over the alpha key. Highlighted, it is drawn opaque;
 * pressed, at [PRESSED_FACTOR] times its alpha (at most 1).
 */
class AlphaSkin : Quad() {
    private var colorKey: String? = null
    private var alphaKey: String? = null
    private var backgroundColor = 0x000000
    private var backgroundAlpha = Float.NaN
    private var highlighted = false
    private var pressed = false

    init {
        name = "skin"
    }

    fun setColorKey(key: String?) {
        colorKey = key
        update()
    }

    fun setAlphaKey(key: String?) {
        alphaKey = key
        update()
    }

    fun setBackgroundColor(value: Int) {
        backgroundColor = value
        update()
    }

    /**
     * NaN hands the alpha back to the alpha key.
     */
    fun setBackgroundAlpha(value: Float) {
        backgroundAlpha = value
        update()
    }

    fun isHighlighted(): Boolean = highlighted

    fun highlight() {
        highlighted = true
        update()
    }

    fun unhighlight() {
        highlighted = false
        update()
    }

    fun setPressed(value: Boolean) {
        if (pressed == value) return
        pressed = value
        update()
    }

    /**
     * The control manager whose ticks (a new colour scheme) redraw the skin while it is on stage.
     */
    private var tickSource: ControlManager? = null
    private val tickListener: (Any?) -> Unit = { update() }

    override fun doStageAdded() {
        super.doStageAdded()
        tickSource = stage?.textureCache?.also { it.getTickEvent().add(tickListener) }
        update()
    }

    override fun doStageRemoved() {
        tickSource?.getTickEvent()?.remove(tickListener)
        tickSource = null
        super.doStageRemoved()
    }

    /**
     * Recomputes the colour and alpha; off stage the keys are not read.
     */
    fun update() {
        val controls = stage?.textureCache
        var c = backgroundColor
        val ck = colorKey
        if (ck != null && controls != null) {
            val v = controls.getIntProperty(ck)
            if (v != -1) c = v
        }
        var a = when {
            !backgroundAlpha.isNaN() -> backgroundAlpha
            alphaKey != null && controls != null -> controls.getFloatProperty(alphaKey).let { if (it.isNaN()) 1f else it }
            else -> 1f
        }
        if (highlighted) a = 1f
        if (pressed) a = minOf(1f, a * PRESSED_FACTOR)
        color = c
        alpha = a
    }

    companion object {
        const val PRESSED_FACTOR = 1.5f
    }
}
