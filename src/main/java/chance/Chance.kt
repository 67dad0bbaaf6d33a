package chance

import random.RandomUtil

/**
 * Random choices among values and among actions.
 */
object Chance {
    /**
     * One of [items] at random; [items] must not be empty.
     */
    fun <T> pick(items: Array<T>): T = RandomUtil.randomItem(items)

    /**
     * A random value from 0 until 1, for odds checks (H13).
     */
    fun next(): Float = kotlin.random.Random.nextFloat()

    /**
     * Runs one of the actions, each as likely as its weight.
     */
    fun runWeighted(vararg entries: Pair<Float, () -> Unit>) {
        RandomUtil.pickWeighted(*entries)()
    }
}
