package motion

/**
 * The sign of a facing [direction] along x: -1 for left (1), 1 for right (2).
 */
fun directionToSign(direction: Int): Float = if (direction == 1) -1f else 1f
