package toast

import animation.PropertyTween
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import rs.lib.mp.ui.Box
import text.FontStyle
import text.TextField

/**
 * A short message on a dark plate in a layer, centred across the stage. [show] puts it up for a
 * number of seconds, then fades it out and takes it off the layer.
 */
class Toast(private val layer: DisplayObjectContainer) : Box() {
    private val textField = TextField(FontStyle(FONT_SIZE))
    private val plate = Quad()
    private val fade = PropertyTween({ alpha }, { alpha = it })
    private var showCount = 0

    init {
        name = "toast"
        plate.color = 0x000000
        plate.alpha = PLATE_ALPHA
        addChildAt(plate, 0)
        setContent(textField)
        setMargin(MARGIN)
        fade.setTargetValue(0f)
        fade.addListener(object : animation.Animation.Listener {
            override fun onAnimationStart(animator: animation.Animation) {}
            override fun onAnimationEnd(animator: animation.Animation) = hide()
            override fun onAnimationCancel(animator: animation.Animation) {}
            override fun onAnimationRepeat(animator: animation.Animation) {}
        })
    }

    /**
     * Shows text for duration seconds, then fades it over fadeTime seconds. gravity places it:
     * [GRAVITY_BOTTOM] (a fifth of the stage above the bottom), [GRAVITY_CENTER] or [GRAVITY_TOP].
     */
    fun show(text: String, duration: Float, fadeTime: Float, gravity: Int) {
        fade.cancel()
        textField.setText(text)
        alpha = 1f
        if (parent !== layer) layer.addChild(this)
        validate()
        val stage = stage
        if (stage != null) {
            val w = stage.width.toFloat()
            val h = stage.height.toFloat()
            x = ((w - getWidth()) / 2f).toInt().toFloat()
            y = when (gravity) {
                GRAVITY_CENTER -> (h - getHeight()) / 2f
                GRAVITY_TOP -> h / 5f
                else -> h * 4f / 5f - getHeight()
            }.toInt().toFloat()
        }
        val count = ++showCount
        threadController.schedule({
            if (count != showCount || isDisposed()) return@schedule
            fade.setDuration((fadeTime * 1000).toLong())
            fade.start()
        }, (duration * 1000).toLong())
    }

    fun hide() {
        showCount++
        fade.cancel()
        if (parent === layer) layer.removeChild(this)
    }

    override fun doLayout() {
        super.doLayout()
        plate.setSize(getWidth(), getHeight())
    }

    override fun doDispose() {
        showCount++
        fade.cancel()
        super.doDispose()
    }

    companion object {
        const val GRAVITY_BOTTOM = 0
        const val GRAVITY_CENTER = 1
        const val GRAVITY_TOP = 2
        const val FONT_SIZE = 16f
        const val MARGIN = 8f
        const val PLATE_ALPHA = 0.7f
    }
}
