package app.grazing

import app.actions.ScriptArenaActor
import app.tasks.DelayAction

/**
 * Keeps a grazing animal eating in place: after the waits queued with [queueWait], it loops the
 * "eat" animation until the script is cancelled.
 */
class GrazeAction : ScriptArenaActor("graze") {
    private var flags = 0
    private var grazeMode = "eat"
    private var eating = false

    init {
        autoFinish = false
    }

    /**
     * Options of the run, given by whoever starts it.
     */
    fun setFlags(value: Int) {
        flags = value
    }

    fun getFlags(): Int = flags

    /**
     * The animation eaten with ("far_graze"...), when the skeleton has it; else "eat".
     */
    fun setGrazeMode(value: String) {
        grazeMode = value
    }

    /**
     * Waits [ms] milliseconds before eating.
     */
    fun queueWait(ms: Long) {
        add(DelayAction(ms))
    }

    override fun doTick(seconds: Float) {
        if (eating || currentAction != null) return
        eating = true
        val actor = getArenaActor()
        actor.vx = 0f
        val animation = if (actor.isLoaded() && actor.spineObject.state.hasAnimation(grazeMode)) grazeMode else "eat"
        if (actor.isLoaded() && actor.spineObject.state.hasAnimation(animation)) {
            actor.playAnimation(animation, loop = true)
        }
    }
}
