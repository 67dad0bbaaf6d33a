package walk

import app.dog.ScriptBase
import dogtrack.RunTrack

/**
 * The dog walks to a random spot of the viewport.
 */
class WalkScript : ScriptBase("dog_walk") {
    override fun onStart() {
        addTrack(RunTrack("walk"))
        finishWhenIdle()
    }
}
