package replay

import rs.core.event.Event

/**
 * Dispatched by [Replay.onChange] when the replay starts or stops.
 */
class ReplayEvent(val replay: Replay) : Event("replayChange")
