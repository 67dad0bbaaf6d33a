package script

/**
 * A message a scene sends on its arena's [EventBus], as the bus event it stands for.
 */
interface BusMessage {
    fun toBusEvent(): EventBus.Event
}
