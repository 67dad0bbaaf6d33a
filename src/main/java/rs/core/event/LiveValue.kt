package rs.core.event

/**
 * A value that UI code observes: [observe] calls the listener with the value at once when one
 * was set (the initial value does not count), then with each value set; [addListener] only with
 * the values set after.
 */
open class LiveValue<T>(initial: T? = null) {
    val onChange = Signal()
    private var data: T? = initial
    private var isSet = false

    @Suppress("UNCHECKED_CAST")
    fun getValue(): T = data as T

    fun setValue(value: T) {
        data = value
        isSet = true
        onChange.dispatch(value)
    }

    @Suppress("UNCHECKED_CAST")
    fun observe(listener: (T) -> Unit) {
        onChange.add(listener)
        if (isSet) listener(data as T)
    }

    fun unobserve(listener: Any) = onChange.remove(listener)

    fun isObserving(listener: Any): Boolean = onChange.has(listener)

    fun addListener(listener: EventListener<T>) = onChange.add(listener)

    fun removeListener(listener: Any) = onChange.remove(listener)

    fun removeAll() = onChange.removeAll()
}

object EventListeners {
    fun <T> create(listener: (T) -> Unit): EventListener<T> = object : EventListener<T> {
        override fun onEvent(value: T) = listener(value)
    }
}
