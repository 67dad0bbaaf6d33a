package steps

import app.tasks.ScriptAction
import app.pets.scenes.fishingAction
import grandpa.GrandpaActor

/**
 * Shows or hides the stick grandpa throws for the dog; finishes at once.
 */
class StickVisibilityTask(private val visible: Boolean) : ScriptAction() {
    override fun doStart() {
        val grandpa = script.getArenaActor() as GrandpaActor
        grandpa.fishingAction.setVisible(visible)
        finish()
    }
}
