package app.pig.scene

import app.actions.ScriptArenaActor
import app.tasks.CallbackTask
import motion.SpeedTask
import kotlin.random.Random

/**
 * The pig runs across the viewport once, from one side to the other, and is hidden again.
 */
class PigScene : ScriptArenaActor("pig_scene") {
    override fun doStart() {
        val pig = getArenaActor()
        val range = pig.getViewportWorldXRange()
        pig.direction = if (Random.nextBoolean()) 1 else 2
        // It comes in from the side behind it.
        pig.worldX = if (pig.direction == 2) range.min else range.max
        pig.isVisible = true
        animationPlayer.play(0, "run", true)
        add(SpeedTask(RUN_SPEED, range.max - range.min))
        add(CallbackTask { pig.isVisible = false })
    }

    companion object {
        private const val RUN_SPEED = 200f
    }
}
