package script

/**
 * Receives the events of an arena's [EventBus], each as the receiver's own event class.
 */
interface EventReceiver {
    fun receiveEvent(event: EventBus.Event)
}
