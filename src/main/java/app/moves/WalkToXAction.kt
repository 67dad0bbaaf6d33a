package app.moves

import app.tasks.ScriptAction
import game.skate.HumanActor
import kotlin.math.abs
import kotlin.math.sign

/**
 * The human moves (in his gait) to the world x [targetX].
 */
class WalkToXAction(private val targetX: Float) : ScriptAction() {
    private val human: HumanActor
        get() = script.getArenaActor() as HumanActor

    override fun doStart() {
        val h = human
        val dx = targetX - h.worldX
        if (abs(dx) < 1f) {
            finish()
            return
        }
        h.direction = if (dx < 0f) 1 else 2
        h.startWalk()
    }

    override fun doTick(f: Float) {
        val h = human
        val dx = targetX - h.worldX
        val step = h.walkSpeed * h.timeScale * f
        if (abs(dx) <= step) {
            h.worldX = targetX
            finish()
            return
        }
        h.worldX += step * sign(dx)
    }
}
