package rng

/**
 * Dice rolls.
 */
object Dice {
    /**
     * A random value from 0 until 1.
     */
    fun roll(): Double = kotlin.random.Random.nextDouble()
}
