package app.actions

import script.Script

/**
 * A script run by an [ArenaActor], named by [id].
 */
open class ScriptArenaActor(val id: String) : Script() {
    override fun getArenaActor(): ArenaActor = super.getArenaActor() as ArenaActor

    override fun toString(): String = "ScriptArenaActor($id)"
}
