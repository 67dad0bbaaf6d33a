package wait

/**
 * Waits: for a number of seconds, or with none given until the script is stopped.
 */
typealias WaitTask = game.skate.WalkAnimations.WaitTask
