package math

/**
 * Small numeric helpers.
 */
object MathUtils {
    /**
     * 0 at [from], 1 at [to], linear between and clamped outside. [from] may be larger than [to]:
     * fade(x, 0.65, 0.5) is 1 up to 0.5 and falls to 0 at 0.65.
     */
    fun fade(value: Float, from: Float, to: Float): Float {
        if (from == to) return if (value >= to) 1f else 0f
        return ((value - from) / (to - from)).coerceIn(0f, 1f)
    }
}
