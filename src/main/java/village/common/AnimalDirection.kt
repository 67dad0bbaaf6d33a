package village.common

import app.Directions

/**
 * Directions of the animals: 1 is left, 2 is right.
 */
object AnimalDirection {
    fun opposite(direction: Int): Int = if (direction == 1) 2 else 1

    /**
     * -1 for left, 1 for right.
     */
    fun sign(direction: Int): Float = Directions.toSign(direction)
}
