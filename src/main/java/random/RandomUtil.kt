package random

import base.Range
import kotlin.random.Random

/**
 * Random numbers in given spans.
 */
object RandomUtil {
    /**
     * A float from range.min (inclusive) to range.max (exclusive).
     */
    fun randomFloat(range: Range): Float = range.min + Random.nextFloat() * (range.max - range.min)

    /**
     * An int from [min] to [max], both inclusive.
     */
    fun randomInt(min: Int, max: Int): Int = Random.nextInt(min, max + 1)
}
