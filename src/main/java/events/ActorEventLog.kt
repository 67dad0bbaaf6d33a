package events

import app.actions.Arena
import java.util.WeakHashMap

/**
 * The latest [ActorEvent]s of an arena, oldest first, at most [capacity] of them.
 */
class ActorEventLog(private val capacity: Int = 100) {
    private val events = ArrayDeque<ActorEvent>()

    fun add(event: ActorEvent) {
        events.addLast(event)
        while (events.size > capacity) events.removeFirst()
    }

    fun forEachEvent(action: (ActorEvent) -> Unit) {
        for (e in events.toList()) action(e)
    }

    val size: Int
        get() = events.size

    fun clear() {
        events.clear()
    }
}

private val logs = WeakHashMap<Arena, ActorEventLog>()

/**
 * The arena's event log, made on first use.
 */
val Arena.eventLog: ActorEventLog
    get() = synchronized(logs) { logs.getOrPut(this) { ActorEventLog() } }
