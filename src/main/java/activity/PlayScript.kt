package activity

import app.dog.ScriptBase
import chance.Chance

/**
 * The dog plays: it barks, or digs about.
 */
class PlayScript : ScriptBase("dog_play") {
    override fun onStart() {
        playAnimation(Chance.pick(arrayOf("idle/barks", "idle/digs_active")))
        finishWhenIdle()
    }
}
