package behaviors

import app.tasks.ScriptAction
import engine.startTrack
import game.skate.HumanActor
import kotlin.math.sqrt

/**
 * Walks the script's human to the world point [target] (x, z) and stops there.
 */
class GoTo(private val target: geom.Vector2) : ScriptAction() {
    private val human: HumanActor
        get() = script.getArenaActor() as HumanActor

    override fun doStart() {
        human.startTrack(0, human.walkAnim, true)?.setTimeScale(human.timeScale)
    }

    override fun doTick(f: Float) {
        val h = human
        val dx = target.x - h.worldX
        val dz = target.y - h.worldZ
        val dist = sqrt(dx * dx + dz * dz)
        val step = h.walkSpeed * h.timeScale * f
        if (dx != 0f) h.direction = if (dx < 0f) 1 else 2
        if (dist <= step) {
            h.worldX = target.x
            h.worldZ = target.y
            h.stopWalk()
            finish()
            return
        }
        h.worldX += dx / dist * step
        h.worldZ += dz / dist * step
    }
}
