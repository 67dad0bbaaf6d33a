package behavior

import app.tasks.ScriptAction

/**
 * The last step: the script finishes.
 */
class FinishTask : ScriptAction() {
    override fun doStart() {
        script.finish()
    }
}
