package color

/**
 * Packs floats into shorts with 1/256 precision, the fixed-point format of the mesh buffers.
 */
object Quantizer {
    const val SCALE = 256f

    fun toShort(value: Float): Short =
        (value * SCALE).coerceIn(Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat()).toInt().toShort()

    fun toFloat(value: Short): Float = value / SCALE
}
