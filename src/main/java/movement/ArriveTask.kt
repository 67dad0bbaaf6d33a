package movement

import game.skate.WalkAnimations

/**
 * The human has arrived: he stops and stands idle.
 */
class ArriveTask : WalkAnimations.Task() {
    override fun onEnter() {
        owner.vx = 0f
        owner.stopWalk()
        finish()
    }
}
