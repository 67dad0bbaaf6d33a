package app.tasks

/**
 * Waits until [task], a step of another script, has finished.
 */
class ExternalWaitTask(private val task: ScriptAction?) : ScriptTask() {
    override fun getTypeName() = "ExternalWait"

    override fun doStart() {
        if (task == null || task.isFinished) finish()
    }

    override fun doTick(f: Float) {
        if (task == null || task.isFinished) finish()
    }

    override fun skip() {
        super.skip()
        finish()
    }
}
