package geom

/**
 * A point in the plane, kept as its coordinates [values] = [x, y].
 */
class Point(x: Float = 0f, y: Float = 0f) {
    @JvmField
    val values = floatArrayOf(x, y)

    fun getCoords(): FloatArray = values

    fun coords(): FloatArray = values

    override fun toString(): String = "Point(${values[0]}, ${values[1]})"
}
