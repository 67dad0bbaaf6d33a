package actions

import game.skate.WalkAnimations

/**
 * What an actor does while nothing else is asked of him, run in rounds by a
 * walking.BehaviorScript; a looping behaviour runs a few rounds in a row.
 */
abstract class Behavior {
    var isLooping = false
        private set

    fun setLooping(value: Boolean) {
        isLooping = value
    }

    /**
     * Rounds a looping behaviour runs before its script ends.
     */
    open val loopRounds: Int
        get() = 3

    /**
     * Queues the steps of one round on [script].
     */
    abstract fun queueRound(script: WalkAnimations)
}
