package random

import kotlin.random.Random

/**
 * Picks one of its values at random, each as often as its weight allows.
 */
class WeightedRandom<T>(vararg entries: Pair<Float, T>) {
    private val weights = FloatArray(entries.size) { entries[it].first }
    private val values = entries.map { it.second }

    fun pick(): T = values[weightedIndex(weights)]

    fun next(): T = pick()
}

/**
 * A random index into [weights], each index as likely as its share of the total weight. For
 * weights 3, 1 index 0 comes three times in four.
 */
fun weightedIndex(weights: FloatArray, random: Random = Random): Int {
    val total = weights.sum()
    var r = random.nextFloat() * total
    for (i in weights.indices) {
        r -= weights[i]
        if (r < 0f) return i
    }
    // Rounding can leave r at the total; the last index with weight takes it.
    return weights.indexOfLast { it > 0f }.coerceAtLeast(0)
}
