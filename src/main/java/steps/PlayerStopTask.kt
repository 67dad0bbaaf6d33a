package steps

import app.tasks.ScriptAction
import game.skate.HumanActor

/**
 * Stops the human's walk where it is; finishes at once.
 */
class PlayerStopTask : ScriptAction() {
    override fun doStart() {
        val human = script.getArenaActor() as HumanActor
        human.stopWalk()
        human.vx = 0f
        finish()
    }
}
