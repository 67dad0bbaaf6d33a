package app.tasks

import game.skate.WalkAnimations
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Waits until the animation [entry] has played out (at once when there is none).
 */
class WaitTask(private val entry: SpineTrackEntry?) : WalkAnimations.Task() {
    override fun onEnter() {
        if (entry == null || entry.isComplete) finish()
    }

    override fun onTick(seconds: Float) {
        if (entry == null || entry.isComplete) finish()
    }
}
