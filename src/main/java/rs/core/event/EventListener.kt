package rs.core.event

/**
 * Receives the values a [Signal] dispatches.
 */
fun interface EventListener<T> {
    fun onEvent(value: T)
}

typealias EventCallback<T> = EventListener<T>
