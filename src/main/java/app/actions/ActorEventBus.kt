package app.actions

import script.BusMessage
import script.EventBus
import script.EventReceiver
import script.Script

/**
 * Events the actors' scenes tell each other; a [sticky] event stays noted until it is cancelled
 * ([cancel]), so a scene starting later can still see it ([isPending]).
 */
class ActorEventBus {
    /**
     * The event [name] from [sender].
     */
    class Event(val name: String, val sender: Script?, val sticky: Boolean = false) : BusMessage {
        override fun toBusEvent(): EventBus.Event {
            if (sticky) pending.add(name)
            return EventBus.Event(name, sender)
        }

        companion object {
            fun of(event: EventBus.Event): Event = Event(event.type, event.script)
        }
    }

    /**
     * Told the events it listens to, each as an [Event].
     */
    interface Listener<E> : EventReceiver {
        fun onEvent(event: E)

        @Suppress("UNCHECKED_CAST")
        override fun receiveEvent(event: EventBus.Event) {
            onEvent(Event.of(event) as E)
        }
    }

    companion object {
        private val pending = HashSet<String>()

        /**
         * Whether a sticky event [name] was sent and not cancelled.
         */
        fun isPending(name: String): Boolean = name in pending

        /**
         * Forgets the sticky event [name].
         */
        fun cancel(name: String) {
            pending.remove(name)
        }
    }
}
