package tasks

/**
 * Resets the actor's overlay tracks before the next animation; the same step as [ClearTask].
 */
typealias ResetTask = ClearTask
