package color

/**
 * Makes [transform] tint by [color] (0xRRGGBB), as [setColorTransformTint].
 */
fun tintColorTransform(transform: FloatArray, color: Int): FloatArray = setColorTransformTint(transform, color)

/**
 * Appends [second] to [transform] in place: the result applies [transform], then [second].
 */
fun concatColorTransform(transform: FloatArray, second: FloatArray): FloatArray =
    multiplyColorTransforms(transform, second, transform)
