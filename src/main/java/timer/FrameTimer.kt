package timer

import platform.Platform
import rs.core.event.Signal
import rs.core.thread.ThreadController

/**
 * Ticks every delay milliseconds on the thread that created it; each tick dispatches [event] with
 * the timer.
 */
class FrameTimer(var delay: Long) {
    val event = Signal()
    private val thread: ThreadController = Platform.getThreadController()
    private var generation = 0

    var isRunning = false
        private set

    fun start() {
        if (isRunning) return
        isRunning = true
        schedule(++generation)
    }

    fun stop() {
        isRunning = false
        generation++
    }

    private fun schedule(gen: Int) {
        thread.schedule({
            if (isRunning && gen == generation) {
                event.dispatch(this)
                schedule(gen)
            }
        }, delay)
    }
}
