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

    /**
     * The vertical sides: [UP] (3) and [DOWN] (4).
     */
    const val UP = 3
    const val DOWN = 4

    /**
     * The other side, horizontal or vertical; no side stays as it is.
     */
    fun opposite(direction: Int): Int = when (direction) {
        UP -> DOWN
        DOWN -> UP
        else -> mirror(direction)
    }

    fun sign(direction: Int): Float = toSign(direction)

    /**
     * Same as [toSign]: -1 for left, 1 for right. (H14)
     */
    fun scale(direction: Int): Float = toSign(direction)

    /**
     * The horizontal side a sign points to: negative gives [LEFT], positive [RIGHT], 0 no side.
     */
    fun fromSignX(sign: Float): Int = if (sign < 0f) LEFT else if (sign > 0f) RIGHT else 0

    /**
     * The vertical side a sign points to: negative gives [UP], positive [DOWN], 0 no side.
     */
    fun fromSignY(sign: Float): Int = if (sign < 0f) UP else if (sign > 0f) DOWN else 0

    fun toName(direction: Int): String = when (direction) {
        LEFT -> "left"
        RIGHT -> "right"
        UP -> "up"
        DOWN -> "down"
        else -> "none"
    }

    fun nameOf(direction: Int): String = toName(direction)

    /**
     * [LEFT] or [RIGHT], with even odds.
     */
    fun random(): Int = if (kotlin.random.Random.nextBoolean()) LEFT else RIGHT
}
