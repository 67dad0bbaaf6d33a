/*
 * Sets the human's facing and finishes within doStart, taking no ticks.
 */
package app.moves

import app.tasks.ScriptAction
import game.skate.HumanActor

/**
 * Turns the human to [direction] (1 left, 2 right).
 */
class TurnAction(private val direction: Int) : ScriptAction() {
    override val name: String
        get() = "turn($direction)"

    override fun doStart() {
        (script.getArenaActor() as HumanActor).direction = direction
        // Finishes at once, so the script's next step can start.
        finish()
    }
}
