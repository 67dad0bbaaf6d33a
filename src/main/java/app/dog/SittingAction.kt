package app.dog

import posture.Posture

/**
 * The dog sits down where it is; the script ends once it sits.
 */
class SittingAction : ScriptBase("dog_sitting") {
    override fun onStart() {
        setPosture(Posture.SIT)
        finishWhenIdle()
    }
}
