package app.tasks

/**
 * A step a script queues for its actor.
 */
typealias Command = ScriptAction
