package app.core

/**
 * Sides and signs for a depth value whose sign tells the way an actor heads: positive to the
 * right, negative to the left.
 */
object DepthMath {
    /**
     * 1 for a value heading right (or 0), -1 for one heading left.
     */
    fun sign(value: Double): Float = if (value >= 0.0) 1f else -1f

    /**
     * The side the actor enters from: 1 (left) when heading right, 2 (right) when heading left.
     */
    fun edge(value: Double): Int = if (value >= 0.0) 1 else 2
}
