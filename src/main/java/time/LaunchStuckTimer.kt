package time

import rs.core.event.Signal
import rs.core.time.RsTimer

/**
 * Reports a launch that takes too long: once started, [onTimeout] is dispatched with this timer
 * after [timeoutMs], up to [repeatCount] times (0 for every period). [stop] cancels the countdown
 * and [start] begins it again from zero.
 */
class LaunchStuckTimer(val timeoutMs: Long, val repeatCount: Int) {
    val onTimeout = Signal()
    private val timer = RsTimer(timeoutMs, repeatCount)

    init {
        timer.onTick.add { _: Any? -> onTimeout.dispatch(this) }
    }

    val isRunning: Boolean
        get() = timer.isRunning()

    fun start() {
        if (timer.isRunning()) return
        timer.reset()
        timer.start()
    }

    /**
     * Starts the countdown; the same as [start].
     */
    fun arm() = start()

    fun stop() {
        timer.stop()
    }
}
