package timer

import platform.Platform
import rs.core.event.Signal
import rs.core.thread.ThreadController

/**
 * Ticks about every delay milliseconds on the thread that created it, dispatching [onTick] with the
 * timer; [getTickDelta] is the time in milliseconds since the previous tick (or the start).
 */
class FadeTimer(private val delay: Long) {
    val onTick = Signal()
    private val thread: ThreadController = Platform.getThreadController()
    private var generation = 0
    private var lastTickMs = 0L
    private var tickDelta = 0L

    var isRunning = false
        private set

    fun getTickDelta(): Long = tickDelta

    fun start() {
        if (isRunning) return
        isRunning = true
        lastTickMs = Platform.currentTimeMs()
        schedule(++generation)
    }

    fun stop() {
        isRunning = false
        generation++
    }

    private fun schedule(gen: Int) {
        thread.schedule({
            if (isRunning && gen == generation) {
                val now = Platform.currentTimeMs()
                tickDelta = now - lastTickMs
                lastTickMs = now
                onTick.dispatch(this)
                if (isRunning && gen == generation) schedule(gen)
            }
        }, delay)
    }
}
