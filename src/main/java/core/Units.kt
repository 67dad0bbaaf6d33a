/*
 * Converts degrees to radians as Float, computing in Double.
 */
package core

/**
 * Unit conversions.
 */
object Units {
    fun toRadians(degrees: Float): Float = (degrees * Math.PI / 180.0).toFloat()
}
