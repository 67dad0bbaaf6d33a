package loader

import app.landscape.tasks.AbstractLandscapeTask
import rs.core.task.CompositeTask
import rs.core.task.Task

/**
 * Collects the loads a scene's parts ask for ([add]) until [createTask] takes them as one task.
 */
class AsyncLoader : AbstractLandscapeTask("asyncLoader") {
    private val pending = ArrayList<Task>()

    fun add(task: Task) {
        pending.add(task)
    }

    val isPending: Boolean
        get() = pending.isNotEmpty()

    /**
     * The loads asked for so far, as one task; null when there are none.
     */
    fun createTask(): Task? {
        if (pending.isEmpty()) return null
        val result = CompositeTask()
        result.name = "AsyncLoader"
        for (task in pending) result.add(task)
        pending.clear()
        return result
    }

    override fun doDispose() {
        for (task in pending) task.cancel()
        pending.clear()
    }
}
