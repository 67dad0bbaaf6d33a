package app.pig.scene

import app.actions.ScriptArenaActor

/**
 * Brings the pig into the scene: it enters the arena from its side.
 */
class PigSceneActor : ScriptArenaActor("pig_scene") {
    override fun doStart() {
        val pig = getArenaActor()
        pig.isVisible = true
        pig.enterArena()
        finish()
    }
}
