package village.cat

/**
 * The cat, as the scripts it runs: the sender of its events.
 */
typealias CatActor = CatScript
