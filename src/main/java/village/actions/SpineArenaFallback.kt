package village.actions

import game.skate.WalkAnimations

/**
 * Puts the human back on its default idle animation after a scene's own animation.
 */
class SpineArenaFallback : WalkAnimations.Task() {
    override fun onEnter() {
        val human = owner
        if (human.spineObject.state.hasAnimation(human.defaultAnim)) {
            human.playAnimation(0, human.defaultAnim, true)
        }
        finish()
    }
}
