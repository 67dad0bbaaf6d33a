package geom

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A 2D vector. Operations return new vectors and leave this one as it is.
 */
class Vector2(x: Float = 0f, y: Float = 0f) {
    /**
     * A copy of [v] (H13).
     */
    constructor(v: Vector2) : this(v.x, v.y)

    val values: FloatArray = floatArrayOf(x, y)
        @JvmName("valuesArray") get

    fun values(): FloatArray = values

    /**
     * The components [x, y], the same array as [values].
     */
    fun toArray(): FloatArray = values

    /**
     * The components [x, y], the same array as [values].
     */
    val data: FloatArray
        @JvmName("dataValue") get() = values

    fun getData(): FloatArray = values

    var x: Float
        get() = values[0]
        set(v) {
            values[0] = v
        }

    var y: Float
        get() = values[1]
        set(v) {
            values[1] = v
        }

    /**
     * x and y as an array (the vector's own values).
     */
    fun xy(): FloatArray = values

    fun add(v: Vector2): Vector2 = Vector2(x + v.x, y + v.y)

    fun sub(v: Vector2): Vector2 = Vector2(x - v.x, y - v.y)

    /**
     * Component-wise product.
     */
    fun multiply(v: Vector2): Vector2 = Vector2(x * v.x, y * v.y)

    fun scale(s: Float): Vector2 = Vector2(x * s, y * s)

    fun mul(s: Float): Vector2 = scale(s)

    operator fun plus(v: Vector2): Vector2 = add(v)

    operator fun minus(v: Vector2): Vector2 = sub(v)

    operator fun times(s: Float): Vector2 = scale(s)

    /**
     * The coordinates (x, y). (H14)
     */
    val coords: FloatArray
        get() = values

    fun length(): Float = sqrt(x * x + y * y)

    fun normalize(): Vector2 {
        val l = length()
        return if (l == 0f) Vector2() else scale(1f / l)
    }

    /**
     * Rotated counter-clockwise by the angle in radians.
     */
    fun rotate(angle: Float): Vector2 {
        val c = cos(angle)
        val s = sin(angle)
        return Vector2(x * c - y * s, x * s + y * c)
    }

    override fun equals(other: Any?): Boolean = other is Vector2 && other.x == x && other.y == y

    override fun hashCode(): Int = floatArrayOf(x + 0f, y + 0f).contentHashCode()

    override fun toString(): String = "Vector2($x, $y)"
}
