package script

/**
 * The events a scene tells its listeners (e.g. of the actor's animations).
 */
class ActorEventBus {
    private val listeners = ArrayList<Listener<Event>>()

    fun addListener(listener: Listener<Event>) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: Listener<Event>) {
        listeners.remove(listener)
    }

    fun dispatch(event: Event) {
        for (l in listeners.toList()) l.onEvent(event)
    }

    /**
     * An event named [name] of the scene.
     */
    class Event(val name: String)

    fun interface Listener<E> {
        fun onEvent(event: E)
    }
}
