package chance

import kotlin.random.Random

/**
 * Picks random indices, never one of the last [memory] picked, so picks do not repeat soon.
 */
class IndexShuffler(private val memory: Int) {
    private val recent = ArrayDeque<Int>()

    /**
     * A random index in 0 until [count], not among the last [memory] picked (when [count] leaves
     * others to pick).
     */
    fun next(count: Int): Int {
        val free = (0 until count).filter { it !in recent }
        val index = if (free.isEmpty()) Random.nextInt(count) else free[Random.nextInt(free.size)]
        recent.addLast(index)
        while (recent.size > memory) recent.removeFirst()
        return index
    }
}
