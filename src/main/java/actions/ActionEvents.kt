package actions

import script.EventBus
import script.EventReceiver
import script.Script

/**
 * The events the scripts of an arena tell each other about their actions.
 */
class ActionEvents {
    /**
     * The event [type] sent by [sender], with a [value].
     */
    class Event(type: String, sender: Script?, value: Int = 0) : EventBus.Event(type, sender, value) {
        companion object {
            fun of(event: EventBus.Event): Event = event as? Event ?: Event(event.type, event.script, event.value)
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
}
