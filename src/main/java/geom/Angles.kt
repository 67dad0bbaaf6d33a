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

    // Headings of a free walk in the ground plane, in degrees: 0 right, 90 back (away from the
    // viewer), 180 left, 270 front; multiples of 45.

    enum class Kind { STRAIGHT, DIAGONAL }

    enum class Facing { FRONT, BACK }

    /**
     * The eight headings and the names of their walk animations.
     */
    enum class Heading(val angle: Int, val animName: String) {
        SIDE(0, "side"), SIDE_BACK(45, "side_back"), BACK(90, "back"), BACK_SIDE(135, "back_side"),
        SIDE_TURNED(180, "side_turned"), FRONT_SIDE(225, "front_side"), FRONT(270, "front"), SIDE_FRONT(315, "side_front")
    }

    fun normalize(angle: Int): Int = ((angle % 360) + 360) % 360

    fun snapAngle(angle: Float): Int = normalize(Math.round(angle / 45f) * 45)

    fun isStraight(angle: Int): Boolean = normalize(angle) % 90 == 0

    fun isDiagonal(angle: Int): Boolean = normalize(angle) % 90 == 45

    fun isVertical(angle: Int): Boolean = normalize(angle) % 180 == 90

    fun directionOf(angle: Int): Heading = Heading.entries.first { it.angle == normalize(angle) }

    /**
     * The side a heading leads to: 1 (left), 2 (right) or 0 (straight back or front).
     */
    fun sideOf(angle: Int): Int = when (normalize(angle)) {
        90, 270 -> 0
        in 91..269 -> Directions.LEFT
        else -> Directions.RIGHT
    }
}
