package action

import app.tasks.AnimationTask
import game.skate.WalkAnimations
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays the scene's animation [animName] once on the actor's track 0, at the speed the scene
 * gives it ([WalkAnimations.getSpeedScale]), and finishes when it ends.
 */
open class AnimationAction(private val animName: String) : AnimationTask(animName) {
    override fun doStart() {
        super.doStart()
        if (isFinished) return
        val scene = script as? WalkAnimations ?: return
        val entry: SpineTrackEntry = owner.getTrackEntries()[0] ?: return
        entry.setTimeScale(entry.timeScale * scene.getSpeedScale(0, animName))
    }
}

/**
 * An [AnimationAction] of one of the scene's idle animations.
 */
class SimpleAnimationAction(animName: String) : AnimationAction(animName)
