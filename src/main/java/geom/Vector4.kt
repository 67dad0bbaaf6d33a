package geom

/**
 * Four numbers, e.g. the red, green, blue and alpha factors of a colour.
 */
class Vector4(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f, val w: Float = 0f) {
    /**
     * The values (x, y, z, w). (H14)
     */
    fun getData(): FloatArray = floatArrayOf(x, y, z, w)
}
