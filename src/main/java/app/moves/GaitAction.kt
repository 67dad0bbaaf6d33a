package app.moves

import app.tasks.ScriptAction
import game.skate.HumanActor

/**
 * Sets the human's gait ("walk", "run"): his walks play "<gait>/default".
 */
class GaitAction(private val gait: String) : ScriptAction() {
    override fun doStart() {
        (script.getArenaActor() as HumanActor).setWalkAnim("$gait/default")
        finish()
    }
}
