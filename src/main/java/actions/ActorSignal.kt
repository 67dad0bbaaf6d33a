package actions

/**
 * Tells its listeners the events of an actor's animations (e.g. a spine event "snd").
 */
class ActorSignal {
    private val listeners = ArrayList<Listener<Event>>()

    /**
     * Whether the generic animation picker may start the actor's idle animations (H13).
     */
    var isEnabled = true

    private val sceneListeners = ArrayList<app.actions.ActorEvents.Listener>()

    /**
     * Tells [listener] the scene's events (H13).
     */
    fun register(listener: app.actions.ActorEvents.Listener) {
        if (listener !in sceneListeners) sceneListeners.add(listener)
    }

    fun unregister(listener: app.actions.ActorEvents.Listener) {
        sceneListeners.remove(listener)
    }

    fun addListener(listener: Listener<Event>) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: Listener<Event>) {
        listeners.remove(listener)
    }

    fun dispatch(event: Event) {
        for (l in listeners.toList()) l.onEvent(event)
        for (l in sceneListeners.toList()) l.onEvent(app.actions.ActorEvents.Event(event.animation, event.name))
    }

    /**
     * An event of the animation [animation] named [name].
     */
    class Event(val animation: String, val name: String)

    // ---- H14: the scene's messages to the other scripts of its arena ([bus]) and its tags ----

    /**
     * The bus of the arena the scene runs in; set when the scene starts.
     */
    var bus: script.EventBus? = null

    private val adapters = HashMap<script.EventReceiver, MutableList<Pair<String, script.EventBus.Listener>>>()

    /**
     * Tells [listener] the arena's events of [type].
     */
    fun subscribe(type: String, listener: script.EventReceiver) {
        val adapter = script.EventBus.Listener { e -> if (e is script.EventBus.Event) listener.receiveEvent(e) }
        adapters.getOrPut(listener) { ArrayList() }.add(type to adapter)
        bus?.addListener(type, adapter)
    }

    /**
     * Registers [listener] for the events of no particular type (type "*").
     */
    fun subscribe(listener: script.EventReceiver) {
        subscribe(ANY_TYPE, listener)
    }

    fun addListener(type: String, listener: script.EventReceiver) {
        subscribe(type, listener)
    }

    /**
     * Stops telling [listener] any event.
     */
    fun unsubscribe(listener: script.EventReceiver) {
        val list = adapters.remove(listener) ?: return
        for ((type, adapter) in list) bus?.removeListener(type, adapter)
    }

    fun removeListener(listener: script.EventReceiver) {
        unsubscribe(listener)
    }

    /**
     * Sends [event] to the arena's scripts listening to its type.
     */
    fun dispatch(event: script.EventBus.Event) {
        bus?.dispatch(event)
    }

    fun post(event: script.EventBus.Event) {
        dispatch(event)
    }

    fun dispatch(message: script.BusMessage) {
        dispatch(message.toBusEvent())
    }

    fun post(message: script.BusMessage) {
        dispatch(message.toBusEvent())
    }

    private val tags = HashSet<String>()

    /**
     * Marks the scene with [tag] (e.g. "fishing_sleep" while grandpa sleeps at the ice hole).
     */
    fun post(tag: script.ActorScript.Tag) {
        tags.add(tag.name)
    }

    fun remove(tag: String) {
        tags.remove(tag)
    }

    fun contains(tag: String): Boolean = tag in tags

    companion object {
        const val ANY_TYPE = "*"
    }

    fun interface Listener<E> {
        fun onEvent(event: E)
    }
}
