package geom

object MathUtil {
    /**
     * Where [x] lies from [a] (0) to [b] (1), clamped to 0..1.
     */
    fun progress(a: Float, b: Float, x: Float): Float {
        if (b == a) return if (x >= b) 1f else 0f
        return ((x - a) / (b - a)).coerceIn(0f, 1f)
    }

    /**
     * The value at [x] of the line through ([x0], [y0]) and ([x1], [y1]), held at [y0] before [x0]
     * and at [y1] past [x1].
     */
    fun interpolate(x: Float, x0: Float, x1: Float, y0: Float, y1: Float): Float = y0 + (y1 - y0) * progress(x0, x1, x)
}
