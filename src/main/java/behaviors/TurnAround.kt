package behaviors

import app.tasks.ScriptAction
import spine.actor.SpineActor

/**
 * Turns the script's actor to face the angle code [angle] (the direction its turn animations are
 * picked by).
 */
class TurnAround(private val angle: Int) : ScriptAction() {
    override fun doStart() {
        (script.getArenaActor() as SpineActor).setDirectionCode(angle)
        finish()
    }
}
