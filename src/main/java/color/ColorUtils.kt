package color

/**
 * Colour transforms are 8 floats: red, green, blue and alpha multipliers, then red, green, blue and
 * alpha offsets (0..1). A colour c becomes c * multiplier + offset.
 */
object ColorUtils {
    fun createColorTransform(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /**
     * Writes to out the transform that applies first, then second.
     */
    fun concatColorTransforms(first: FloatArray?, second: FloatArray?, out: FloatArray?): FloatArray {
        val result = out ?: createColorTransform()
        val a = first ?: createColorTransform()
        val b = second ?: createColorTransform()
        for (i in 0 until 4) {
            val mul = a[i] * b[i]
            val add = a[i + 4] * b[i] + b[i + 4]
            result[i] = mul
            result[i + 4] = add
        }
        return result
    }

    fun combineColorTransforms(first: FloatArray?, second: FloatArray?, out: FloatArray?): FloatArray =
        concatColorTransforms(first, second, out)

    /**
     * A transform that paints every pixel in the colour (0xRRGGBB), keeping its alpha.
     */
    fun colorToTransform(color: Int, out: FloatArray = createColorTransform()): FloatArray {
        out[0] = 0f
        out[1] = 0f
        out[2] = 0f
        out[3] = 1f
        out[4] = ((color shr 16) and 255) / 255f
        out[5] = ((color shr 8) and 255) / 255f
        out[6] = (color and 255) / 255f
        out[7] = 0f
        return out
    }
}
