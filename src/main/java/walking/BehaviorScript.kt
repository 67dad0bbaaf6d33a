package walking

import actions.Behavior
import game.skate.WalkAnimations

/**
 * Runs [behavior] on a human: one round, or [Behavior.loopRounds] rounds when it loops, then
 * finishes.
 */
class BehaviorScript(private val behavior: Behavior) : WalkAnimations("behavior") {
    private var rounds = 0

    override fun onThinkIdle() {
        val limit = if (behavior.isLooping) behavior.loopRounds else 1
        if (rounds >= limit) return
        rounds++
        behavior.queueRound(this)
    }
}
