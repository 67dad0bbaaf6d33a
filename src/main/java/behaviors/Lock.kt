package behaviors

import app.tasks.ScriptAction
import spine.actor.SpineActor

/**
 * Locks ([setLocked]) the actor's facing: while locked the actor does not pick its animations by
 * its direction, so walks that turn him keep their own facing.
 */
class Lock : ScriptAction() {
    private var locked = false

    fun setLocked(value: Boolean) {
        locked = value
    }

    override fun doStart() {
        (script.getArenaActor() as SpineActor).setDirectional(!locked)
        finish()
    }
}
