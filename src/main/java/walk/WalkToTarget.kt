package walk

/**
 * Walks the script's actor to a target, as [targets.ArenaTargetTask] does.
 */
typealias WalkToTarget = targets.ArenaTargetTask
