package motion

/**
 * How fast an actor runs: its run [speed] factor.
 */
data class RunProfile(val speed: Float)
