package action

import kotlin.math.PI

/**
 * Names and measures of the directions actors face, as angles in degrees: 0 right, 90 toward the
 * viewer, 180 left, 270 away, in steps of 45.
 */
object ActionsHelper {
    /**
     * The animation frame name of the angle: "0" for 0 and 180 (one side, mirrored), "45" for the
     * diagonals toward the viewer, "from_45" for those away from it, "90" and "270" for straight on.
     */
    fun angleToName(angle: Int): String = angleToNameAndDirection(angle).first

    fun angleToRadians(angle: Int): Float = (angle * PI / 180.0).toFloat()

    /**
     * The frame name (as [angleToName]) and the side the actor faces: 1 left for angles from 135
     * to 225 and 2 right otherwise. Angles are first rounded to the nearest multiple of 45.
     */
    fun angleToNameAndDirection(angle: Int): Pair<String, Int> {
        // Angles between the steps go to the nearest step.
        val a = ((Math.round(angle / 45f) * 45 % 360) + 360) % 360
        val direction = if (a in 135..225) 1 else 2
        val name = when (a) {
            0, 180 -> "0"
            45, 135 -> "45"
            225, 315 -> "from_45"
            90 -> "90"
            else -> "270"
        }
        return Pair(name, direction)
    }
}
