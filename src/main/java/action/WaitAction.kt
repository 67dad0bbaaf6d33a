/*
 * Counts seconds down each tick by dt times the script's speed factor, finishing at zero or below.
 */
package action

/**
 * Waits [ms] (scaled by the script's speed).
 */
class WaitAction(private val ms: Long) : Action() {
    private var left = 0f

    override fun getActionName(): String = "wait($ms)"

    override fun enter() {
        left = ms / 1000f
        // Zero or negative ms ends at once.
        if (left <= 0f) finish()
    }

    override fun tick(dt: Float) {
        left -= dt * script.speedFactor
        if (left <= 0f) finish()
    }
}
