package village.actions

import game.skate.WalkAnimations

/**
 * Readies the human for the next animation: it stops and its extra tracks (hands, head) are
 * cleared.
 */
class ResetAction : WalkAnimations.Task() {
    override fun onEnter() {
        owner.vx = 0f
        for (i in 1 until 5) owner.clearAnimationTrack(i)
        finish()
    }
}
