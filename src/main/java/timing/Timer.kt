package timing

import android.os.SystemClock
import platform.Platform
import rs.core.event.Signal
import rs.core.thread.ThreadController

/**
 * Ticks every [delay] ms on the thread it was made on (the main thread when that one has no
 * controller) from [start] until [stop]; [onTick] carries the timer. While paused it keeps its
 * schedule but tells no ticks. A [repeatCount] above 0 stops the timer after that many told ticks.
 */
class Timer(private var delay: Long, private val repeatCount: Int = 0) {
    val onTick = Signal()

    val tickEvent: Signal
        get() = onTick

    private val thread: ThreadController = Platform.getThreadController()
    private var running = false
    private var paused = false
    private var lastTickMs = 0L
    private var delta = 0L

    /**
     * Counts the starts, so a tick scheduled before a restart is dropped.
     */
    private var generation = 0

    private var count = 0

    fun setDelay(value: Long) {
        delay = value
    }

    fun getDelay(): Long = delay

    fun isRunning(): Boolean = running

    /**
     * Milliseconds between the last tick and the one before it (or the start).
     */
    fun getDelta(): Long = delta

    fun setPaused(value: Boolean) {
        paused = value
    }

    /**
     * Ticks are told only while ticking; the same as not [setPaused].
     */
    fun setTicking(value: Boolean) = setPaused(!value)

    /**
     * Starts the count of ticks and the delay anew.
     */
    fun restart() = start()

    fun start() {
        running = true
        count = 0
        generation++
        lastTickMs = SystemClock.uptimeMillis()
        schedule(generation)
    }

    fun stop() {
        running = false
        generation++
    }

    private fun schedule(gen: Int) {
        thread.schedule({
            if (running && gen == generation) {
                if (repeatCount > 0 && !paused && ++count >= repeatCount) running = false else schedule(gen)
                val now = SystemClock.uptimeMillis()
                delta = now - lastTickMs
                lastTickMs = now
                if (!paused) onTick.dispatch(this)
            }
        }, delay)
    }
}
