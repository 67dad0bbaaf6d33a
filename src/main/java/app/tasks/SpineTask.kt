package app.tasks

import rs.core.task.Task

/**
 * Waits until [task] (e.g. an actor's skeleton load) has finished; at once when there is none.
 */
class SpineTask(private val task: Task?) : ScriptTask() {
    override fun getTypeName() = "SpineTask"

    override fun doStart() {
        val t = task
        if (t == null || t.isFinished()) {
            finish()
            return
        }
        if (!t.isStarted()) t.start()
        if (t.isFinished()) finish()
    }

    override fun doTick(f: Float) {
        val t = task
        if (t == null || t.isFinished()) finish()
    }

    override fun skip() {
        super.skip()
        finish()
    }
}
