package activity

import app.dog.DogActor
import app.dog.ScriptBase
import chance.Chance
import posture.Posture

/**
 * The dog lies down for a while, playing its lying idle animations, then gets up.
 */
class LieDownScript : ScriptBase("dog_lie_down") {
    override fun onStart() {
        setPosture(Posture.LIE)
        repeat(getRandom().nextInt(1, 4)) {
            playAnimation(Chance.pick(DogActor.lieIdleAnimations))
        }
        setPosture(Posture.STAND)
        finishWhenIdle()
    }
}
