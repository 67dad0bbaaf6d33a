package rs.lib.mp.pixi

/**
 * A width and height.
 */
class Size(val width: Float, val height: Float)
