package scripts

import app.actions.ArenaActor
import app.tasks.ScriptAction

/**
 * Waits until the script's actor has gone far off the viewport along its direction, then
 * finishes.
 */
class ActorExitScript : ScriptAction() {
    override fun doTick(f: Float) {
        val actor = script.getArenaActor() as ArenaActor
        if (actor.isFarOffViewport()) finish()
    }
}
