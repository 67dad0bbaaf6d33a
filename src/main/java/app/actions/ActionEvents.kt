package app.actions

import script.EventBus
import script.EventReceiver
import script.Script

/**
 * The events the scripts of an arena tell each other about actions (e.g. "beware_road" while a
 * tractor drives by, "disappear" when an actor has left).
 */
class ActionEvents {
    /**
     * The event [name] about the script [target] (its sender).
     */
    class ActionEvent(name: String, target: Script?, value: Int = 0) : EventBus.Event(name, target, value) {
        val target: Script?
            get() = script

        companion object {
            fun of(event: EventBus.Event): ActionEvent =
                event as? ActionEvent ?: ActionEvent(event.type, event.script, event.value)
        }
    }

    /**
     * Told the events it listens to, each as an [ActionEvent].
     */
    interface Listener : EventReceiver {
        fun onEvent(event: Any)

        override fun receiveEvent(event: EventBus.Event) {
            onEvent(ActionEvent.of(event))
        }
    }
}
