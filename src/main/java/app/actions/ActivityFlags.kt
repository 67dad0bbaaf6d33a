package app.actions

import script.Script
import java.util.WeakHashMap

/**
 * The activities going on in one arena, as named flags (e.g. "grandma_bench" while grandma sits
 * on the bench, "fishing" while grandpa fishes), and events scripts send about them.
 */
class ActivityFlags {
    /**
     * An event named [name], sent by [sender], with a [value].
     */
    open class Event(val name: String, val sender: Script? = null, val value: Int = 0)

    fun interface Listener<E> {
        fun onEvent(event: E)
    }

    private val flags = HashSet<String>()
    private val listeners = HashMap<String, MutableList<Listener<Event>>>()

    fun isFlagSet(name: String): Boolean = flags.contains(name)

    fun setFlag(name: String, value: Boolean) {
        if (value) flags.add(name) else flags.remove(name)
    }

    /**
     * Tells [listener] of the events named [name].
     */
    fun subscribe(name: String, listener: Listener<Event>) {
        val list = listeners.getOrPut(name) { ArrayList() }
        if (!list.contains(listener)) list.add(listener)
    }

    /**
     * Stops telling [listener] of any event.
     */
    fun unsubscribe(listener: Listener<Event>) {
        for (list in listeners.values) list.remove(listener)
    }

    fun dispatch(event: Event) {
        val list = listeners[event.name] ?: return
        for (listener in list.toList()) listener.onEvent(event)
    }

    companion object {
        private val all = WeakHashMap<Any, ActivityFlags>()

        /**
         * The flags of [arena].
         */
        fun of(arena: Any): ActivityFlags = all.getOrPut(arena) { ActivityFlags() }
    }
}
