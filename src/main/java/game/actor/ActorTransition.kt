package game.actor

/**
 * The move from one gait to another: the [distance] the actor covers during it and the
 * [animation] that plays it.
 */
class ActorTransition(val distance: Float, val animation: String)
