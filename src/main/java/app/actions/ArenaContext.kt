package app.actions

/**
 * The arena an actor is created in.
 */
typealias ArenaContext = Arena
