package script

import java.util.WeakHashMap

/**
 * Events the scripts of one arena send each other, such as a dog asking the humans for an
 * interaction. Listeners are kept by event type and told in the order they were added.
 */
class EventBus {
    /**
     * An event of [type] sent by [script], with a [value] (a request code, or 1 for an accepted
     * request).
     */
    open class Event(val type: String, val script: Script?, val value: Int = 0, val priority: Boolean = false) {
        /**
         * The type of the event, as its name. (H12)
         */
        val name: String
            get() = type

        /**
         * The script that sent the event. (H12)
         */
        val sender: Script?
            get() = script
    }

    fun interface Listener {
        fun onEvent(e: Any?)
    }

    private val listeners = HashMap<String, MutableList<Listener>>()

    fun addListener(type: String, listener: Listener) {
        val list = listeners.getOrPut(type) { ArrayList() }
        if (!list.contains(listener)) list.add(listener)
    }

    fun removeListener(type: String, listener: Listener) {
        listeners[type]?.remove(listener)
    }

    /**
     * Tells [event] to the listeners of its type, during this call.
     */
    fun dispatch(event: Event) {
        val list = listeners[event.type] ?: return
        for (listener in list.toList()) {
            listener.onEvent(event)
        }
    }

    companion object {
        private val buses = WeakHashMap<Any, EventBus>()

        /**
         * The bus shared by the scripts of [owner] (an arena).
         */
        fun of(owner: Any): EventBus = buses.getOrPut(owner) { EventBus() }
    }
}
