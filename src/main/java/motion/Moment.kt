package motion

import app.Directions

/**
 * The sign of a moving actor's direction.
 */
object Moment {
    /**
     * -1 for left (1), 1 for right (2).
     */
    fun sign(direction: Int): Float = Directions.toSign(direction)
}
