package app

/**
 * The sides an actor faces: [LEFT] (1) and [RIGHT] (2); any other value is no side.
 */
object Directions {
    const val LEFT = 1
    const val RIGHT = 2

    /**
     * -1 for left, 1 for right and 0 for no side.
     */
    fun toSign(direction: Int): Float = when (direction) {
        LEFT -> -1f
        RIGHT -> 1f
        else -> 0f
    }

    /**
     * The other side; no side stays as it is.
     */
    fun mirror(direction: Int): Int = when (direction) {
        LEFT -> RIGHT
        RIGHT -> LEFT
        else -> direction
    }
}
