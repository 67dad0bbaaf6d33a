package script

import app.tasks.ScriptAction
import engine.startTrack
import game.skate.WalkAnimations

/**
 * Stops the human where he is and stands him in his idle pose.
 */
class StopScript : ScriptAction() {
    override val name: String
        get() = "stop"

    override fun doStart() {
        val human = (script as WalkAnimations).human
        human.vx = 0f
        human.spineController.startTrack(0, human.defaultAnim, true)
        finish()
    }
}
