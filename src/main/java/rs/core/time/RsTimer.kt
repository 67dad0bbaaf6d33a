package rs.core.time

import platform.Platform
import rs.core.event.Signal
import rs.core.thread.ThreadController

/**
 * Ticks every delay milliseconds on the thread that created it, repeatCount times (0 forever), and
 * dispatches [onTick] with itself. [reset] starts the countdown again.
 */
open class RsTimer(var delay: Long, var repeatCount: Int = 0) {
    val onTick = Signal()
    val tickSignal: Signal
        get() = onTick
    private val thread: ThreadController = Platform.getThreadController()
    private var generation = 0
    var currentCount = 0
        private set

    var isRunning = false
        @JvmName("isRunningValue") get
        private set

    fun isRunning(): Boolean = isRunning

    fun start() {
        if (isRunning) return
        isRunning = true
        schedule(++generation)
    }

    fun stop() {
        isRunning = false
        generation++
    }

    /**
     * Starts or stops the timer.
     */
    fun setRunning(value: Boolean) {
        if (value) start() else stop()
    }

    /**
     * Clears the count and, when running, starts the delay again.
     */
    fun reset() {
        currentCount = 0
        if (isRunning) {
            generation++
            schedule(generation)
        }
    }

    private fun schedule(gen: Int) {
        thread.schedule({
            if (!isRunning || gen != generation) return@schedule
            currentCount++
            if (repeatCount != 0 && currentCount >= repeatCount) isRunning = false
            onTick.dispatch(this)
            if (isRunning && gen == generation) schedule(gen)
        }, delay)
    }
}
