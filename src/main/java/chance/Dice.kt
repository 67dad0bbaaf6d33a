package chance

import kotlin.random.Random

/**
 * Random picks of the scenes.
 */
object Dice {
    /**
     * One of [items] at random.
     */
    fun <T> pickOne(items: Array<T>): T = items[Random.nextInt(items.size)]

    /**
     * One of the values, each as likely as its weight; the weights need not sum to 1 (the values
     * are picked in proportion to them).
     */
    fun <T> pickWeighted(vararg entries: Pair<Float, T>): T {
        val weights = FloatArray(entries.size) { entries[it].first }
        return entries[random.weightedIndex(weights)].second
    }

    /**
     * A random long from [from] until [until].
     */
    fun nextLong(from: Long, until: Long): Long = Random.nextLong(from, until)
}
