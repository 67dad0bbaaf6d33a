package spineactor

import kotlin.random.Random

/**
 * A value with a random spread: [random] gives a number from value - spread to value + spread.
 */
class ValueRange(val value: Float, val spread: Float = 0f) {
    fun random(): Float = value + (Random.nextFloat() * 2f - 1f) * spread

    override fun toString(): String = "ValueRange($value, $spread)"
}
