package text

import android.graphics.Paint
import android.graphics.Typeface
import app.ui.PictureView

/**
 * Text in the display tree. It keeps its text and [fontStyle], breaks the text into lines (at
 * newlines, and at spaces to fit [setWrapWidth] when set, at most [setMaxLines] lines) and measures
 * them with Android's Paint; its size is the widest line by the line count times the line height.
 * [setAlignment] places each line in that box: [ALIGN_LEFT], [ALIGN_CENTER] or [ALIGN_RIGHT].
 */
open class TextField(style: FontStyle) : PictureView() {
    private var textValue = ""
    private var wrapWidth = Float.NaN
    private var maxLines = 0
    private var alignment = ALIGN_LEFT
    private val lines = ArrayList<String>()
    private val lineWidths = ArrayList<Float>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var fontStyle: FontStyle = style
        set(value) {
            if (field == value) return
            field = value
            applyStyle()
        }

    var text: String
        @JvmName("textValue") get() = textValue
        @JvmName("textValue") set(value) {
            setText(value)
        }

    init {
        applyStyle()
    }

    fun getText(): String = textValue

    /**
     * Null shows nothing.
     */
    fun setText(value: String?) {
        val v = value ?: ""
        if (textValue == v) return
        textValue = v
        remeasure()
    }

    fun setWrapWidth(value: Float) {
        if (wrapWidth == value || wrapWidth.isNaN() && value.isNaN()) return
        wrapWidth = value
        remeasure()
    }

    fun getWrapWidth(): Float = wrapWidth

    /**
     * 0 means no limit.
     */
    fun setMaxLines(value: Int) {
        if (maxLines == value) return
        maxLines = value
        remeasure()
    }

    fun setAlignment(value: Int) {
        alignment = value
    }

    fun getAlignment(): Int = alignment

    /**
     * Tints the text: the colour multiplies the style's colour.
     */
    fun setMultColor(color: Int) {
        setColor(color)
    }

    fun getLines(): List<String> = lines

    /**
     * The x of a line inside the field, from the alignment.
     */
    fun getLineX(index: Int): Float {
        val free = getWidth() - lineWidths[index]
        return when (alignment) {
            ALIGN_CENTER -> free / 2f
            ALIGN_RIGHT -> free
            else -> 0f
        }
    }

    /**
     * The font's line spacing, or 1.2 times the font size where the font reports none.
     */
    fun getLineHeight(): Float {
        val spacing = paint.fontSpacing
        return if (spacing > 0f) spacing else fontStyle.fontSize * 1.2f
    }

    /**
     * The width of a string in this field's font.
     */
    fun measureText(s: String): Float = paint.measureText(s)

    private fun applyStyle() {
        paint.textSize = fontStyle.fontSize
        paint.typeface = if (fontStyle.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        remeasure()
    }

    private fun remeasure() {
        lines.clear()
        lineWidths.clear()
        if (textValue.isNotEmpty()) {
            for (paragraph in textValue.split('\n')) {
                breakParagraph(paragraph)
            }
        }
        if (maxLines > 0) {
            while (lines.size > maxLines) lines.removeAt(lines.size - 1)
        }
        for (line in lines) lineWidths.add(paint.measureText(line))
        val w = lineWidths.maxOrNull() ?: 0f
        setMeasuredSize(w, lines.size * getLineHeight())
        invalidate()
    }

    private fun breakParagraph(paragraph: String) {
        if (wrapWidth.isNaN() || paint.measureText(paragraph) <= wrapWidth) {
            lines.add(paragraph)
            return
        }
        var line = ""
        for (word in paragraph.split(' ')) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (line.isNotEmpty() && paint.measureText(candidate) > wrapWidth) {
                lines.add(line)
                line = word
            } else {
                line = candidate
            }
        }
        lines.add(line)
    }

    override fun toString(): String = "TextField(name=$name, text=$textValue)"

    companion object {
        const val ALIGN_LEFT = 1
        const val ALIGN_CENTER = 2
        const val ALIGN_RIGHT = 3
    }
}
