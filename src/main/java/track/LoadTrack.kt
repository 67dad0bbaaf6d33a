package track

import app.tasks.ScriptTask
import rs.core.task.Task

/**
 * A script step waiting for [task] (a load) to finish, starting it when it has not started; with
 * no task, or one already finished, it finishes at once.
 */
class LoadTrack(private val task: Task?) : ScriptTask() {
    override fun getTypeName() = "Load"

    override fun doStart() {
        val t = task
        if (t == null || t.isFinished()) {
            finish()
            return
        }
        t.onFinishSignal.addOnce { _: Any? -> finish() }
        if (!t.isStarted()) t.start()
    }

    override fun skip() {
        super.skip()
        if (isStarted) finish()
    }
}
