package rs.core.event

/**
 * Dispatches a value to its listeners in the order they were added. A listener is either an
 * [EventListener] or a function; one added with [once] is removed before it is called. Listeners
 * added or removed during a dispatch take effect from the next dispatch.
 */
open class Signal(
    private val isAsync: Boolean = false,
    private val capacity: Int = 0,
    private val name: String? = null,
) {
    private class Entry(val listener: Any, val once: Boolean)

    private val entries = ArrayList<Entry>(capacity)

    fun add(listener: EventListener<*>) = addEntry(listener, false)

    fun add(listener: (Any?) -> Unit) = addEntry(listener, false)

    /**
     * A reference to a function of no value (`::onChange`); dispatch calls it without the value.
     */
    fun add(listener: kotlin.reflect.KFunction0<Unit>) = addEntry(listener, false)

    /**
     * A function of the dispatched value's type, such as a function reference.
     */
    @JvmName("addTyped")
    fun <T> add(listener: (T) -> Unit) = addEntry(listener, false)

    fun addOnce(listener: EventListener<*>) = addEntry(listener, true)

    fun addOnce(listener: (Any?) -> Unit) = addEntry(listener, true)

    @JvmName("addOnceTyped")
    fun <T> addOnce(listener: (T) -> Unit) = addEntry(listener, true)

    fun once(listener: EventListener<*>) = addOnce(listener)

    fun once(listener: (Any?) -> Unit) = addOnce(listener)

    fun addListener(listener: EventListener<*>) = add(listener)

    fun addListener(listener: (Any?) -> Unit) = add(listener)

    fun listen(listener: (Any?) -> Unit) = add(listener)

    fun subscribe(listener: EventListener<*>) = add(listener)

    fun subscribe(listener: (Any?) -> Unit) = add(listener)

    /**
     * A function of the dispatched value's type, such as a bound method reference.
     */
    @JvmName("subscribeTyped")
    fun <T> subscribe(listener: (T) -> Unit) = addEntry(listener, false)

    fun on(listener: (Any?) -> Unit) = add(listener)

    /**
     * A function of the dispatched value's type, such as a bound method reference.
     */
    @JvmName("addCallbackTyped")
    fun <T> addCallback(listener: (T) -> Unit) = addEntry(listener, false)

    fun removeCallback(listener: Any) = remove(listener)

    fun on(listener: EventListener<*>) = add(listener)

    /**
     * A function of the dispatched value's type, such as a handler kept in a field.
     */
    @JvmName("onTyped")
    fun <T> on(listener: (T) -> Unit) = addEntry(listener, false)

    fun remove(listener: Any) {
        // Function references to the same function of the same object are equal, not identical.
        entries.removeAll { it.listener == listener }
    }

    fun removeListener(listener: Any) = remove(listener)

    fun detach(listener: Any) = remove(listener)

    fun removeHandler(listener: Any) = remove(listener)

    fun unsubscribe(listener: Any) = remove(listener)

    fun off(listener: Any) = remove(listener)

    fun removeAll() {
        entries.clear()
    }

    fun hasListener(listener: Any): Boolean = entries.any { it.listener == listener }

    fun has(listener: Any): Boolean = hasListener(listener)

    fun hasListeners(): Boolean = entries.isNotEmpty()

    /**
     * Any function type; dispatch calls a function of no value without it.
     */
    internal fun addFunction(listener: Function<Unit>, once: Boolean) = addEntry(listener, once)

    private fun addEntry(listener: Any, once: Boolean) {
        if (hasListener(listener)) return
        entries.add(Entry(listener, once))
    }

    @Suppress("UNCHECKED_CAST")
    open fun dispatch(value: Any? = null) {
        if (entries.isEmpty()) return
        val snapshot = entries.toTypedArray()
        for (entry in snapshot) {
            if (entry.once) entries.remove(entry)
            when (val l = entry.listener) {
                is EventListener<*> -> (l as EventListener<Any?>).onEvent(value)
                is Function0<*> -> (l as () -> Unit).invoke()
                else -> (l as (Any?) -> Unit).invoke(value)
            }
        }
    }

    fun fire(value: Any? = null) = dispatch(value)

    override fun toString(): String = "Signal(name=$name, listeners=${entries.size}, async=$isAsync)"
}

/**
 * A signal a class exposes as its event.
 */
open class EventDispatcher : Signal()

/**
 * A signal whose listeners are told only that something happened: they are functions of no value.
 */
open class SimpleSignal {
    private val signal = Signal()

    fun add(listener: () -> Unit) = signal.addFunction(listener, false)

    fun addOnce(listener: () -> Unit) = signal.addFunction(listener, true)

    fun on(listener: () -> Unit) = add(listener)

    fun remove(listener: () -> Unit) = signal.remove(listener)

    fun has(listener: () -> Unit): Boolean = signal.hasListener(listener)

    fun hasListener(listener: () -> Unit): Boolean = has(listener)

    fun addCallback(listener: () -> Unit) = add(listener)

    fun removeCallback(listener: () -> Unit) = remove(listener)

    fun dispatch() = signal.dispatch(null)
}

/**
 * A signal that carries [Event]s.
 */
open class EventSignal : Signal()
