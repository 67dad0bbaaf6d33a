package rs.core.event

/**
 * Receives the values a [Signal] dispatches.
 */
interface EventListener<T> {
    fun onEvent(value: T)
}

typealias EventCallback<T> = EventListener<T>
