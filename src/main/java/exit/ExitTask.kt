package exit

import app.tasks.ScriptAction

/**
 * Ends the scene when its turn comes: the steps queued after it are dropped.
 */
class ExitTask : ScriptAction() {
    override val name: String
        get() = "exit"

    override fun doStart() {
        finish()
        script.finish()
    }
}
