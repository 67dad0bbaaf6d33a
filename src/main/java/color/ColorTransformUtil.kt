package color

/**
 * Colour transform helpers.
 */
object ColorTransformUtil {
    /**
     * Writes the colour transform [source] into [target].
     */
    fun copy(source: FloatArray, target: FloatArray) {
        source.copyInto(target, 0, 0, minOf(source.size, target.size))
    }
}
