package chance

import random.WeightedRandom

/**
 * Picks one of [entries] (weight to value) at random by weight.
 */
class WeightedChoice<T>(entries: Array<Pair<Float, T>>) {
    private val random = WeightedRandom(*entries)

    fun pick(): T = random.pick()
}
