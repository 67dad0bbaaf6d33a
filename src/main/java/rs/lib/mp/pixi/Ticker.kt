package rs.lib.mp.pixi

import rs.core.event.Signal

/**
 * The frame clock of a renderer: each drawn frame calls [tick], which tells [onTick] the frame's
 * time in milliseconds while the ticker runs.
 */
class Ticker {
    val onTick = Signal()

    var isRunning = false

    /**
     * The time of the last frame told, 0 before the first.
     */
    var time = 0L
        private set

    /**
     * Milliseconds between the last frame told and the one before it, 0 before the second.
     */
    var deltaMs = 0L
        private set

    fun tick(timeMs: Long) {
        if (!isRunning) return
        deltaMs = if (time == 0L) 0L else timeMs - time
        time = timeMs
        onTick.dispatch(timeMs)
    }
}
