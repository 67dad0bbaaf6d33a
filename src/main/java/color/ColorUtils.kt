package color

/**
 * Colour transforms are 8 floats: red, green, blue and alpha multipliers, then red, green, blue and
 * alpha offsets (0..1). A colour c becomes c * multiplier + offset.
 */
object ColorUtils {
    fun createColorTransform(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /**
     * A new identity transform, as [createColorTransform].
     */
    fun createTransform(): FloatArray = createColorTransform()

    /**
     * A transform keeping the colour and multiplying the alpha by [alpha]: 0 hides, 1 keeps.
     */
    fun colorTransform(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    /**
     * Copies the transform [source] into [target].
     */
    fun copy(source: FloatArray, target: FloatArray) {
        source.copyInto(target, 0, 0, minOf(source.size, target.size))
    }

    /**
     * A copy of the transform.
     */
    fun copy(source: FloatArray): FloatArray = source.copyOf()

    /**
     * Tints the transform by [color] (0xRRGGBB) with the strength [amount] (0 none, 1 full): its
     * colour multipliers move toward the colour's channels.
     */
    fun tint(transform: FloatArray, color: Int, amount: Float) {
        for (i in 0 until 3) {
            val channel = ((color shr (16 - 8 * i)) and 255) / 255f
            transform[i] = transform[i] * (1f - amount) + transform[i] * channel * amount
        }
    }

    /**
     * A new transform whose red, green, blue and alpha multipliers are those of [transform] times
     * the vector's x, y, z and w.
     */
    fun multiply(transform: FloatArray, v: geom.Vector4): FloatArray {
        val result = transform.copyOf()
        result[0] *= v.x
        result[1] *= v.y
        result[2] *= v.z
        result[3] *= v.w
        return result
    }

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
     * Writes to [out] the transform of [first] followed by [second].
     */
    fun multiply(first: FloatArray, second: FloatArray, out: FloatArray): FloatArray =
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

    /**
     * The colour (0xRRGGBB) between a (f = 0) and b (f = 1), each channel mixed linearly.
     */
    fun blend(a: Int, b: Int, f: Float): Int {
        var out = 0
        for (shift in intArrayOf(16, 8, 0)) {
            val ca = (a shr shift) and 255
            val cb = (b shr shift) and 255
            val c = Math.round(ca + (cb - ca) * f).coerceIn(0, 255)
            out = out or (c shl shift)
        }
        return out
    }

    /**
     * The channels of a and b (0xRRGGBB) multiplied as fractions of 255: white keeps the other colour.
     */
    fun multiply(a: Int, b: Int): Int {
        var out = 0
        for (shift in intArrayOf(16, 8, 0)) {
            val c = Math.round(((a shr shift) and 255) * ((b shr shift) and 255) / 255f)
            out = out or (c shl shift)
        }
        return out
    }

    /**
     * Writes the hue (0..360), saturation and brightness (0..1) of the colour (0xRRGGBB) into out.
     */
    fun toHsv(color: Int, out: HsvColor): HsvColor {
        val r = ((color shr 16) and 255) / 255f
        val g = ((color shr 8) and 255) / 255f
        val b = (color and 255) / 255f
        val max = maxOf(r, g, b)
        val delta = max - minOf(r, g, b)
        out.brightness = max
        out.saturation = if (max == 0f) 0f else delta / max
        var hue = when {
            delta == 0f -> 0f
            max == r -> 60f * (((g - b) / delta) % 6f)
            max == g -> 60f * ((b - r) / delta + 2f)
            else -> 60f * ((r - g) / delta + 4f)
        }
        if (hue < 0f) hue += 360f
        out.hue = hue
        return out
    }

    /**
     * The colour (0xRRGGBB) of hsv; saturation and brightness are clamped to 0..1 first.
     */
    fun toRgb(hsv: HsvColor): Int {
        val v = hsv.brightness.coerceIn(0f, 1f)
        val s = hsv.saturation.coerceIn(0f, 1f)
        val h = ((hsv.hue % 360f) + 360f) % 360f / 60f
        val c = v * s
        val x = c * (1f - Math.abs(h % 2f - 1f))
        val m = v - c
        val (r, g, b) = when (h.toInt()) {
            0 -> Triple(c, x, 0f)
            1 -> Triple(x, c, 0f)
            2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c)
            4 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        return (channel(r + m) shl 16) or (channel(g + m) shl 8) or channel(b + m)
    }

    private fun channel(f: Float): Int = Math.round(f * 255f).coerceIn(0, 255)
}

/**
 * A colour transform that changes nothing: [multipliers r, g, b, a, offsets r, g, b, a].
 */
fun createColorTransform(): FloatArray = ColorUtils.createColorTransform()

/**
 * The colour (0xRRGGBB) between [a] (f = 0) and [b] (f = 1).
 */
fun blendColors(a: Int, b: Int, f: Float): Int = ColorUtils.blend(a, b, f)

/**
 * Writes to [out] the transform of [first] followed by [second]; [out] may be either of them.
 */
fun multiplyColorTransforms(first: FloatArray, second: FloatArray, out: FloatArray): FloatArray =
    ColorUtils.concatColorTransforms(first, second, out)

/**
 * Makes [transform] tint by [color] (0xRRGGBB): its colour multipliers become the colour's
 * channels and its colour offsets zero; alpha is kept.
 */
fun setColorTransformTint(transform: FloatArray, color: Int): FloatArray {
    transform[0] = ((color shr 16) and 255) / 255f
    transform[1] = ((color shr 8) and 255) / 255f
    transform[2] = (color and 255) / 255f
    transform[4] = 0f
    transform[5] = 0f
    transform[6] = 0f
    return transform
}
