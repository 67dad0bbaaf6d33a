package rs.lib.mp.pixi

/**
 * A rectangle whose values a subclass may derive from another object (bounds seen through a
 * transform).
 */
open class Box(x: Float = 0f, y: Float = 0f, width: Float = 0f, height: Float = 0f) : Rectangle(x, y, width, height)
