package app.motion

import app.tasks.ScriptAction
import game.skate.HumanActor

/**
 * Stops the script's human: it stands with its idle animation.
 */
open class StopAction : ScriptAction() {
    override val name: String
        get() = "stop"

    override fun doStart() {
        (script.getArenaActor() as HumanActor).stopWalk()
        finish()
    }
}
