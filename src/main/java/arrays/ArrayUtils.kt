package arrays

import kotlin.random.Random

object ArrayUtils {
    /**
     * A random element of [items], which must not be empty.
     */
    fun <T> randomElement(items: Array<T>): T = items[Random.nextInt(items.size)]
}
