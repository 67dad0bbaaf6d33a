package alerts

/**
 * Alert levels from lowest to highest: "unknown", "minor", "moderate", "severe", "extreme".
 */
object AlertSeverity {
    private val LEVELS = listOf("unknown", "minor", "moderate", "severe", "extreme")

    private fun rank(level: String?): Int = LEVELS.indexOf(level).coerceAtLeast(0)

    /**
     * Negative, zero or positive as a is lower than, equal to or higher than b.
     */
    @JvmStatic
    fun compare(a: String?, b: String?): Int = rank(a).compareTo(rank(b))

    /**
     * Severe and extreme alerts are highlighted.
     */
    @JvmStatic
    fun isHighlighted(level: String?): Boolean = compare(level, "severe") >= 0
}
