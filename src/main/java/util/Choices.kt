package util

import random.RandomUtil

/**
 * Picks among weighted values.
 */
object Choices {
    /**
     * One of the values, each as likely as its weight.
     */
    fun <T> pick(vararg entries: Pair<Float, T>): T = RandomUtil.pickWeighted(*entries)
}
