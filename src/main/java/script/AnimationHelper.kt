package script

/**
 * The requests the actors' scenes send each other (e.g. a cat asking to play with sleeping
 * grandpa), as events of their arena's [EventBus].
 */
class AnimationHelper {
    /**
     * The event [type] from [sender], with a [value] (1: accepted).
     */
    class Event(private val type: String, private val sender: Any?, private val value: Int = 0) : BusMessage {
        fun getType(): String = type

        /**
         * The sender: the sending script's actor when a script sent it.
         */
        fun getSender(): Any? = sender

        fun getValue(): Int = value

        override fun toBusEvent(): EventBus.Event = EventBus.Event(type, sender as? Script, value)

        companion object {
            fun of(event: EventBus.Event): Event = Event(event.type, event.script?.actorOrNull ?: event.script, event.value)
        }
    }

    /**
     * Told the events it listens to, each as an [Event].
     */
    interface Listener<E> : EventReceiver {
        fun onEvent(e: E)

        @Suppress("UNCHECKED_CAST")
        override fun receiveEvent(event: EventBus.Event) {
            onEvent(Event.of(event) as E)
        }
    }
}
