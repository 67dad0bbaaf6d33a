package rs.core.task

import rs.core.RsError
import threading.ThreadTarget

/**
 * Runs [doRun] on the target's thread, then finishes on the thread the task was created on: done,
 * or with an error when [doRun] threw.
 */
abstract class RunnableTask(private val target: ThreadTarget) : Task() {
    protected abstract fun doRun()

    override fun doStart() {
        val owner = threadController
        target.threadController().post {
            val error = try {
                doRun()
                null
            } catch (e: Exception) {
                RsError("runnableTask", e.message, e)
            }
            owner.post {
                if (error == null) done() else errorFinish(error)
            }
        }
    }
}
