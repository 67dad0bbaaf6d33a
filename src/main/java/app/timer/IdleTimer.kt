package app.timer

import time.TimeUtils

/**
 * How long the idle has lasted, in rounds of [ROUND_MS]: the idle animations vary with it.
 */
object IdleTimer {
    private const val ROUND_MS = 10_000L
    private const val LABELS = 3
    private val startTime = TimeUtils.now()

    /**
     * The round the idle is in, 1 to [LABELS], starting again after the last.
     */
    fun value(): Int = (((TimeUtils.now() - startTime) / ROUND_MS) % LABELS).toInt() + 1

    /**
     * The label of round [value], as the idle animations are named ("1", "2"...).
     */
    fun label(value: Int): String = value.toString()
}
