package util

import rs.core.thread.ThreadController

/**
 * The thread a renderer draws on, with the [RenderTimer] that delays actions on it.
 */
class RenderThread(val thread: ThreadController) {
    private val timer = RenderTimer(thread)

    fun getTimer(): RenderTimer = timer
}

/**
 * Runs [DelayedTask]s on a thread after their delay; a cancelled task runs at once with
 * isCancelled true and never on time.
 */
class RenderTimer(private val thread: ThreadController) {
    fun post(task: DelayedTask): DelayedTask {
        thread.schedule({
            if (!task.isFinished) {
                task.isFinished = true
                task.run(false)
            }
        }, task.delayMs)
        return task
    }

    fun cancel(task: DelayedTask) {
        if (task.isFinished) return
        task.isFinished = true
        task.run(true)
    }
}
