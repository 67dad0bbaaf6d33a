package move

import app.actions.ScriptArenaActor
import motion.SpeedTask
import kotlin.math.abs

/**
 * The actor walks (or runs, [setRunning]) to the world x [targetX], playing its "walk" or "run"
 * loop on the way.
 */
class WalkToScript(private val targetX: Float) : ScriptArenaActor("walk_to") {
    private var running = false

    fun setRunning(value: Boolean) {
        running = value
    }

    override fun doStart() {
        val actor = getArenaActor()
        val dx = targetX - actor.worldX
        if (abs(dx) < 1f) return
        actor.direction = if (dx < 0f) 1 else 2
        actor.isVisible = true
        actor.playAnimation(if (running) "run" else "walk", loop = true)
        add(SpeedTask(if (running) RUN_SPEED else WALK_SPEED, abs(dx)))
    }

    companion object {
        const val WALK_SPEED = 60f
        const val RUN_SPEED = 200f
    }
}
