package tasks

import app.actions.ArenaActor
import app.tasks.ScriptAction

/**
 * Waits until the partner [partner] is loaded and can take part.
 */
class PartnerWaitTask(private val partner: ArenaActor) : ScriptAction() {
    override fun doStart() {
        if (partner.isLoaded()) finish()
    }

    override fun doTick(f: Float) {
        if (partner.isLoaded()) finish()
    }
}
