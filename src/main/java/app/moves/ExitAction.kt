package app.moves

import app.tasks.ScriptAction

/**
 * The actor leaves the scene: he is hidden and his script ends.
 */
class ExitAction : ScriptAction() {
    override fun doStart() {
        script.getArenaActor().isVisible = false
        script.finish()
    }
}
