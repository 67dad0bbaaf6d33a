package app.tasks

/**
 * Runs [callback] when the script reaches it, then finishes.
 */
class CallbackTask(private val callback: () -> Unit) : ScriptTask() {
    override fun getTypeName() = "Callback"

    override fun doStart() {
        callback()
        finish()
    }
}
