package app.actions

import script.EventBus
import script.EventReceiver
import script.Script

/**
 * The requests and answers the scenes of an arena exchange to act together (e.g. the artist asks
 * grandma to sit for the Mona Lisa).
 */
class InteractionHub {
    /**
     * A [type] of message from [sender], about [target], with a [value] (1: accepted).
     */
    class Message(type: String, sender: Script?, val target: Any? = null, value: Int = 0) :
        EventBus.Event(type, sender, value) {
        constructor(type: String, sender: Script?, value: Int) : this(type, sender, null, value)

        companion object {
            fun of(event: EventBus.Event): Message =
                event as? Message ?: Message(event.type, event.script, null, event.value)
        }
    }

    /**
     * Told the messages it listens to, each as a [Message].
     */
    interface Listener : EventReceiver {
        fun onEvent(event: Any)

        override fun receiveEvent(event: EventBus.Event) {
            onEvent(Message.of(event))
        }
    }
}
