package chance

import random.WeightedRandom as RandomPick

/**
 * Picks one of its values at random, each as likely as its weight (the entries given as an
 * array).
 */
class WeightedRandom<T>(entries: Array<Pair<Float, T>>) {
    private val picker = RandomPick(*entries)

    fun next(): T = picker.pick()

    fun pick(): T = picker.pick()
}
