package app.callbacks

import app.actions.ScriptArenaActor

/**
 * Told when the script played for an item has finished.
 */
fun interface ItemCallback {
    fun onItemFinish(script: ScriptArenaActor)
}
