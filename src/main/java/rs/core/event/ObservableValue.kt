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

    /**
     * Calls [listener] with each new value; an equal function (a bound reference to the same
     * function and receiver) removes it.
     */
    fun add(listener: (T) -> Unit) = onChange.add(listener)

    fun get(): T = value

    fun remove(listener: (T) -> Unit) = onChange.remove(listener)

    /**
     * Calls [listener] with each new value (one overload, so a Java lambda picks it).
     */
    fun addListener(listener: EventListener<T>) = onChange.add(listener)
}
