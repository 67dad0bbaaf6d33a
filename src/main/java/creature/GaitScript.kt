package creature

import app.actions.ScriptArenaActor
import motion.SpeedTask
import kotlin.math.abs

/**
 * The actor crosses the viewport in the gait [gait] ("walk", "run", "grot", "canter"...), playing
 * the animation of that name, from where it stands to beyond the viewport side it faces, where it
 * is hidden.
 */
open class GaitScript(private val gait: String) : ScriptArenaActor("gait_$gait") {
    override fun doStart() {
        val actor = getArenaActor()
        actor.isVisible = true
        actor.playAnimation(gait, loop = true)
        val distance = abs(actor.getOffViewportWorldX(actor.direction) - actor.worldX)
        add(SpeedTask(SPEEDS[gait] ?: SPEEDS.getValue("walk"), distance))
    }

    override fun doFinish() {
        if (!isCancelled) getArenaActor().isVisible = false
    }

    companion object {
        /**
         * World units a second in each gait.
         */
        private val SPEEDS = mapOf("walk" to 60f, "grot" to 110f, "canter" to 160f, "run" to 220f)
    }
}
