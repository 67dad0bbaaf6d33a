package rs.core.file

import rs.core.task.DeferredTask
import rs.core.task.Task

/**
 * Keeps track of file downloads so that downloads can run one after another.
 */
object FileManager {
    private var lastTask: Task? = null

    /**
     * Called by a download when it starts.
     */
    @Synchronized
    fun onDownloadStart(task: FileDownloadTask) {
        lastTask = task
    }

    /**
     * A task that finishes when the last started download has, or null when none is running.
     */
    @Synchronized
    fun getPendingTask(): Task? {
        val task = lastTask ?: return null
        if (task.isFinished) {
            lastTask = null
            return null
        }
        return DeferredTask(task)
    }
}
