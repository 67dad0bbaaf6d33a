package rs.lib.mp.pixi

/**
 * Decides for a display object whether a point in the object's own coordinates hits it, in place
 * of its hit rectangle.
 */
fun interface HitProvider {
    fun hitTest(x: Float, y: Float): Boolean
}
