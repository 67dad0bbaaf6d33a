package text

/**
 * Text helpers.
 */
object TextUtil {
    private const val ELLIPSIS = "\u2026"

    /**
     * Puts text into the field, shortened with an ellipsis so its width is at most maxWidth. A NaN
     * maxWidth leaves the text whole.
     */
    fun fitText(field: TextField, text: String?, maxWidth: Float) {
        val full = text ?: ""
        if (maxWidth.isNaN() || field.measureText(full) <= maxWidth) {
            field.setText(full)
            return
        }
        // The longest prefix that still fits with the ellipsis.
        var lo = 0
        var hi = full.length
        while (lo < hi) {
            val mid = (lo + hi + 1) / 2
            if (field.measureText(full.substring(0, mid).trimEnd() + ELLIPSIS) <= maxWidth) lo = mid else hi = mid - 1
        }
        field.setText(full.substring(0, lo).trimEnd() + ELLIPSIS)
    }

    /**
     * At least two digits: 3 gives "03", 12 gives "12".
     */
    fun formatNumber(value: Int): String = if (value in 0..9) "0$value" else value.toString()

    /**
     * The number of a movie clip's frame in its frame name, four digits: 7 gives "0007".
     */
    fun formatFrameNumber(value: Int): String = value.toString().padStart(4, '0')
}
