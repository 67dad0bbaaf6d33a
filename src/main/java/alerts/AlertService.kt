package alerts

import rs.core.event.SimpleSignal

/**
 * Whether weather alerts are shown. The state's onChange fires when that changes.
 */
object AlertService {
    private val state = State()

    @JvmStatic
    fun getState(): State = state

    class State {
        val onChange = SimpleSignal()

        var isEnabled = true
            set(value) {
                if (field == value) return
                field = value
                onChange.dispatch()
            }
    }
}
