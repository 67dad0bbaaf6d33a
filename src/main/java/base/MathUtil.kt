package base

/**
 * Number helpers.
 */
object MathUtil {
    /**
     * Maps value from the range a0..a1 onto b0..b1 linearly, clamped to b0..b1 (either may be the
     * larger). For example, 5 in 0..10 onto 1..0 gives 0.5.
     */
    fun mapRange(value: Float, a0: Float, a1: Float, b0: Float, b1: Float): Float {
        if (a0 == a1) return b1
        val t = ((value - a0) / (a1 - a0)).coerceIn(0f, 1f)
        return b0 + (b1 - b0) * t
    }

    fun remap(value: Float, a0: Float, a1: Float, b0: Float, b1: Float): Float = mapRange(value, a0, a1, b0, b1)

    fun map(value: Float, a0: Float, a1: Float, b0: Float, b1: Float): Float = mapRange(value, a0, a1, b0, b1)

    /**
     * The value a fraction [t] of the way from [a] to [b].
     */
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
}
