package interpolation

/**
 * Linear interpolation between points given in increasing x; inputs outside the points take the
 * value of the nearest end point.
 */
class Interpolator(private val points: Array<InterpolationPoint>) {
    fun get(x: Float): Float {
        val first = points[0]
        if (x <= first.x) return first.y
        for (i in 1 until points.size) {
            val b = points[i]
            if (x <= b.x) {
                val a = points[i - 1]
                return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
            }
        }
        return points[points.size - 1].y
    }
}
