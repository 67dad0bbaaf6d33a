package math

/**
 * A point or direction in world space: x, y and depth z.
 */
class Vector3(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f) {
    override fun equals(other: Any?): Boolean = other is Vector3 && other.x == x && other.y == y && other.z == z

    override fun hashCode(): Int = (x.hashCode() * 31 + y.hashCode()) * 31 + z.hashCode()

    /**
     * x, y and z as an array.
     */
    fun xyz(): FloatArray = floatArrayOf(x, y, z)

    /**
     * This vector scaled to length 1; the zero vector stays zero.
     */
    fun normalize(): Vector3 {
        val length = kotlin.math.sqrt(x * x + y * y + z * z)
        return if (length == 0f) this else Vector3(x / length, y / length, z / length)
    }

    override fun toString(): String = "Vector3($x, $y, $z)"
}
