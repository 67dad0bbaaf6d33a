/*
 * Runs queued tasks one at a time, first in first out: add appends and calls next, which starts
 * the head only while no task is current, and each task's finish listener clears current and pulls
 * the following one.
 */
package app.landscape.tasks

import rs.core.task.Task

/**
 * Runs the landscape's content loads one after another, in the order they were queued.
 */
class LoadingQueue {
    private val queue = ArrayDeque<Task>()
    private var current: Task? = null

    val isEmpty: Boolean
        get() = current == null && queue.isEmpty()

    fun add(task: Task) {
        queue.addLast(task)
        next()
    }

    private fun next() {
        if (current != null) return
        val task = queue.removeFirstOrNull() ?: return
        current = task
        task.onFinishSignal.add { _: Any? ->
            current = null
            next()
        }
        // A task that was already started when queued is not started again; its finish still
        // advances the queue.
        if (!task.isStarted) task.start()
    }

    fun cancel() {
        queue.clear()
        current?.cancel()
        current = null
    }
}
