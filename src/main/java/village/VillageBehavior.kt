package village

import actions.Behavior
import game.skate.WalkAnimations
import kotlin.random.Random

/**
 * The village idle of a human: he walks to a random spot in view and stands there a few seconds.
 */
class VillageBehavior : Behavior() {
    override fun queueRound(script: WalkAnimations) {
        script.addScript(WalkAnimations.WalkTask(script.human.pickWalkTargetX()))
        script.addScript(WalkAnimations.WaitTask(2f + Random.nextFloat() * 4f))
    }
}
