package geom

import app.Directions

/**
 * Facing helpers of the two-actor scenes: directions are 1 (left) and 2 (right).
 */
object Angles {
    /**
     * The x scale of [direction]: -1 facing left, 1 facing right.
     */
    fun scaleFor(direction: Int): Float = Directions.sign(direction)

    /**
     * The direction of the partner standing on the [direction] side: it faces back, the other way.
     */
    fun directionFor(direction: Int): Int = Directions.opposite(direction)
}
