package scripts

import app.actions.ArenaActor
import app.tasks.ScriptAction

/**
 * A script step ticked each frame with the elapsed seconds. A plain one takes its turn in the
 * queue and finishes after its first tick; an endless one ([setEndless]) leaves the queue at once
 * and goes on being ticked by the actor's clock beside the following steps until its script
 * finishes.
 */
open class ActorTickScript : ScriptAction() {
    private var endless = false
    private var lastMs = -1L
    private val tickListener: (Any?) -> Unit = { value -> onClock(value as Long) }

    /**
     * The actor of the script.
     */
    val target: ArenaActor
        get() = script.getArenaActor() as ArenaActor

    fun setEndless(value: Boolean) {
        endless = value
    }

    override fun doStart() {
        if (!endless) return
        val ticker = target.ticker ?: return
        ticker.onTick.add(tickListener)
        script.onFinishSignal.addOnce { _: Any? -> ticker.onTick.remove(tickListener) }
        finish()
    }

    private fun onClock(timeMs: Long) {
        val last = lastMs
        lastMs = timeMs
        if (last < 0 || !script.isRunning || !target.isPlayState) return
        tick((timeMs - last) / 1000f * script.speedFactor)
    }

    override fun tick(dt: Float) {
        super.tick(dt)
        if (!endless) finish()
    }
}
