package base

/**
 * A span of numbers from [min] to [max].
 */
class Range(@JvmField var min: Float, @JvmField var max: Float) {
    /**
     * A uniformly random number in the span; [min] when the span is empty.
     */
    fun random(): Float = if (max <= min) min else min + kotlin.random.Random.nextFloat() * (max - min)

    /**
     * Whether [value] lies in the span, ends included.
     */
    /**
     * Same as [random].
     */
    fun next(): Float = random()

    operator fun contains(value: Float): Boolean = value >= min && value <= max

    /**
     * Widens the span by [amount] on both sides (narrows it when [amount] is negative).
     */
    fun expand(amount: Float) {
        min -= amount
        max += amount
    }
}
