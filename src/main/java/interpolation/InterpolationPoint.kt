package interpolation

/**
 * The value [y] at the input [x].
 */
class InterpolationPoint(val x: Float, val y: Float)
