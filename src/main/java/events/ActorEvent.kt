package events

/**
 * Something an actor did, of the kind [typeId], at [time] (ms).
 */
class ActorEvent(val typeId: Int, val time: Long = System.currentTimeMillis())
