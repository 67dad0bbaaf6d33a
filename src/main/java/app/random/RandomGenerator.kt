package app.random

import kotlin.random.Random

/**
 * A random source seeded with [seed], so its sequence repeats from run to run.
 */
class RandomGenerator(seed: Int) {
    private val random = Random(seed)

    /**
     * A random int from 0 until [n].
     */
    fun nextInt(n: Int): Int = random.nextInt(n)
}
