package move

import app.tasks.ScriptAction
import game.skate.HumanActor

/**
 * Makes the human walk ("walk") or run ("run") from now on.
 */
class SetGaitAction(private val gait: String) : ScriptAction() {
    override fun doStart() {
        val human = script.getArenaActor() as HumanActor
        human.setWalkAnim(if (gait == "run") RUN_ANIM else WALK_ANIM)
        finish()
    }

    companion object {
        const val WALK_ANIM = "walk/0"
        const val RUN_ANIM = "run/run"
    }
}
