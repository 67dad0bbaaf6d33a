package app.scene

import app.actions.ActivityFlags
import village.arena.ArenaState

/**
 * A prop of the scene an actor works with, one at a time ([isLocked]): the milk bowl, which is
 * put out ([open]) and taken in ([close]); while it is out the arena's "milk_bowl" flag is on.
 */
class SceneActor(private val state: ArenaState, private val flags: ActivityFlags) {
    /**
     * Set while an actor works with the prop.
     */
    var isLocked = false

    /**
     * Puts the prop back as it was before anyone used it: taken in.
     */
    fun reset() {
        close()
    }

    fun open() {
        state.open()
        flags.setFlag(FLAG, true)
    }

    fun close() {
        state.close()
        flags.setFlag(FLAG, false)
    }

    companion object {
        const val FLAG = "milk_bowl"
    }
}
