package color

/**
 * A colour as red, green, blue and alpha, 0..1.
 */
class Color4(r: Float, g: Float, b: Float, a: Float) {
    val values = floatArrayOf(r, g, b, a)
}
