package app.tablet

import rs.core.event.Signal

/**
 * Counts pause requests. The screen is paused while at least one request is not released;
 * [onChange] fires when that state flips.
 */
class PauseController {
    val onChange = Signal()
    private var count = 0

    fun isPaused(): Boolean = count > 0

    fun requestPause() {
        count++
        if (count == 1) onChange.dispatch(this)
    }

    fun releasePause() {
        check(count > 0) { "releasePause() without requestPause()" }
        count--
        if (count == 0) onChange.dispatch(this)
    }
}
