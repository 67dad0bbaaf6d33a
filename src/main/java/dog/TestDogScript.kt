package dog

import app.dog.ScriptBase
import posture.Posture

/**
 * The dog's test run: it stands, shakes itself, barks, sits and makes friends; then the script
 * ends.
 */
class TestDogScript : ScriptBase("test_dog") {
    override fun onStart() {
        setPosture(Posture.STAND)
        playAnimation("idle/shakes_off")
        playAnimation("idle/barks")
        setPosture(Posture.SIT)
        playAnimation("idle/be_friends")
        finishWhenIdle()
    }
}
