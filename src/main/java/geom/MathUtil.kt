package geom

object MathUtil {
    /**
     * Where [x] lies from [a] (0) to [b] (1), clamped to 0..1.
     */
    fun progress(a: Float, b: Float, x: Float): Float {
        if (b == a) return if (x >= b) 1f else 0f
        return ((x - a) / (b - a)).coerceIn(0f, 1f)
    }
}
