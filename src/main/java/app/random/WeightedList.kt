package app.random

import random.weightedIndex

/**
 * Picks one of its values at random, each as often as its weight allows: for weights 3, 1, 1 the
 * first comes three times in five.
 */
class WeightedList<T>(private val entries: Array<Pair<Float, T>>) {
    private val weights = FloatArray(entries.size) { entries[it].first }

    fun pick(): T = entries[weightedIndex(weights)].second
}

/**
 * Picks one of its choices, each as likely.
 */
object Chooser {
    fun <T> pick(choices: Array<T>): T = choices.random()
}
