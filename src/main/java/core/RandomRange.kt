package core

import kotlin.random.Random

/**
 * A span to draw random numbers from; RandomRange(v) always gives v.
 */
class RandomRange(private val from: Float, private val to: Float = from) {
    /**
     * A random number between the two ends (either order).
     */
    fun next(): Float = from + Random.nextFloat() * (to - from)
}
