package app.tasks

/**
 * A scene an actor can be sent on, picked among others by its weight.
 */
typealias ActivityScript = game.skate.WalkAnimations
