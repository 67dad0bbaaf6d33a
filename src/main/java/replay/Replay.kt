package replay

import rs.core.event.Signal

/**
 * The replay of the day's weather on the landscape. [onChange] dispatches a [ReplayEvent] when it
 * starts or stops.
 */
class Replay {
    val onChange = Signal()
    private var active = false

    fun isActive(): Boolean = active

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        onChange.dispatch(ReplayEvent(this))
    }
}

/**
 * Holds the window's [replay].
 */
class ReplayController {
    val replay = Replay()
}
