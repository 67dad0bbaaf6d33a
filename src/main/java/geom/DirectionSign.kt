package geom

import app.Directions

/**
 * The x sign of [direction]: -1 for left (1), 1 for right (2).
 */
fun directionSign(direction: Int): Float = Directions.sign(direction)
