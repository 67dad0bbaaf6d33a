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

    /**
     * A random element of [items], which must not be empty.
     */
    fun <T> randomItem(items: Array<T>): T = items[Random.nextInt(items.size)]

    /**
     * Same as [randomItem]. (H14)
     */
    fun <T> pick(items: Array<T>): T = randomItem(items)

    /**
     * Same as [pickWeighted]. (H14)
     */
    fun <T> weighted(vararg entries: Pair<Float, T>): T = pickWeighted(*entries)

    /**
     * A float between [a] and [b] (either order).
     */
    fun range(a: Float, b: Float): Float = a + Random.nextFloat() * (b - a)

    /**
     * One of the values, each as likely as its weight.
     */
    fun <T> pickWeighted(vararg entries: Pair<Float, T>): T = WeightedRandom(*entries).pick()

    /**
     * [value] moved by a random amount within plus or minus [spread], but not below [min].
     */
    fun vary(value: Float, spread: Float, min: Float): Float = maxOf(min, value + (Random.nextFloat() * 2f - 1f) * spread)

    /**
     * A random index of [items]; -1 when it is empty. (H12)
     */
    fun randomIndex(items: List<*>): Int = if (items.isEmpty()) -1 else Random.nextInt(items.size)

    fun inRange(range: Range): Float = randomFloat(range)

    private var lastPick: Any? = null

    /**
     * A random one of [items], another than the one picked last when there is another.
     */
    fun <T> pickNext(items: Array<T>): T {
        val others = items.filter { it != lastPick }
        val item = if (others.isEmpty()) pick(items) else others.random()
        lastPick = item
        return item
    }
}
