package rs.lib.mp.ui

import rs.lib.mp.pixi.Quad
import text.FontStyle
import text.TextField

/**
 * A short text on a dark plate that hides itself [getDuration] ms after [show] (0 keeps it).
 */
class InfoLabel(name: String) : Box() {
    private val textField = TextField(FontStyle(FONT_SIZE))
    private val plate = Quad()
    private var duration = 0L
    private var showing = false
    private var showCount = 0

    var text: String
        get() = textField.getText()
        set(value) {
            textField.setText(value)
            invalidate()
        }

    init {
        this.name = name
        plate.color = 0x000000
        plate.alpha = PLATE_ALPHA
        addChildAt(plate, 0)
        setContent(textField)
        setMargin(MARGIN)
        isVisible = false
    }

    fun getDuration(): Long = duration

    fun setDuration(value: Long) {
        duration = value
    }

    fun isShowing(): Boolean = showing

    fun show() {
        showing = true
        isVisible = true
        val count = ++showCount
        if (duration > 0) {
            threadController.schedule({ if (count == showCount && !isDisposed()) hide() }, duration)
        }
    }

    /**
     * Starts the hiding delay again from now, showing the label if it is hidden.
     */
    fun restartTimer() {
        show()
    }

    fun hide() {
        showing = false
        showCount++
        isVisible = false
    }

    override fun doLayout() {
        super.doLayout()
        plate.setSize(getWidth(), getHeight())
    }

    companion object {
        const val FONT_SIZE = 16f
        const val MARGIN = 4f
        const val PLATE_ALPHA = 0.6f
    }
}
