package app.dog

import posture.Posture

/**
 * The dog barks up at the roof, where the cat sits: it stands, barks, and the script ends.
 */
class RoofAction : ScriptBase("dog_roof") {
    override fun onStart() {
        setPosture(Posture.STAND)
        playAnimation("idle/barks")
        finishWhenIdle()
    }
}
