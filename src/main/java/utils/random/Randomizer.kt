package utils.random

import kotlin.random.Random

/**
 * Random picks.
 */
object Randomizer {
    /**
     * One of [items], each as likely.
     */
    fun pick(items: Array<Any>): Any = items[Random.nextInt(items.size)]
}
