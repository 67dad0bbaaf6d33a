package random

import kotlin.random.Random

/**
 * The random number sources; [Default] is the shared one.
 */
object RandomSource {
    val Default: Random = Random.Default

    /**
     * A random int from [min] to [max], both included (H15).
     */
    fun randomInt(min: Int, max: Int): Int = Default.nextInt(min, max + 1)

    /**
     * A random float from 0 (included) to 1 (H15).
     */
    fun randomFloat(): Float = Default.nextFloat()

    fun randomBoolean(): Boolean = Default.nextBoolean()
}
