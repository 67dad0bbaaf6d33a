package rs.core.event

/**
 * A value that tells [onChange] its new value each time it changes.
 */
class ObservableValue<T>(initial: T) {
    val onChange = Signal()

    var value: T = initial
        set(v) {
            if (field == v) return
            field = v
            onChange.dispatch(v)
        }
}
