package random

import kotlin.random.Random

/**
 * Random numbers from 0 to size - 1 where none repeats any of the last [memory] numbers given
 * (memory is capped at size - 1 so a number is always free).
 */
class RandomSequence(private val size: Int, memory: Int) {
    private val memory = memory.coerceIn(0, maxOf(0, size - 1))
    private val recent = ArrayDeque<Int>()

    fun next(): Int {
        require(size > 0) { "Empty sequence" }
        val free = (0 until size).filter { it !in recent }
        val value = free[Random.nextInt(free.size)]
        recent.addLast(value)
        while (recent.size > memory) recent.removeFirst()
        return value
    }
}
