package state

import rs.core.event.Signal

/**
 * The state of a collapsible panel: whether it is expanded. [onChange] fires with the model when
 * the state changes.
 */
class StateModel {
    val onChange = Signal()

    var isExpanded = false
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(this)
        }

    /**
     * Takes the state of [other]; fires [onChange] only when something changed.
     */
    fun copyFrom(other: StateModel) {
        isExpanded = other.isExpanded
    }
}
