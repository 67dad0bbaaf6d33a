package rs.core.file

import rs.core.task.DeferredTask
import rs.core.task.Task

/**
 * Keeps the purge of old downloaded files and the loads that read such files apart: a load waits
 * for a running purge ([createWaitTask]), and a purge waits for the registered loads ([runPurge]).
 */
object PurgeManager {
    private val loads = LinkedHashSet<Task>()
    private var purgeTask: Task? = null

    /**
     * Registers a running load; it is forgotten when it finishes.
     */
    @Synchronized
    fun register(task: Task) {
        if (task.isFinished || !loads.add(task)) return
        task.onFinishSignal.add { _: Any? -> unregister(task) }
    }

    @Synchronized
    private fun unregister(task: Task) {
        loads.remove(task)
    }

    /**
     * A task that finishes when the running purge has, or null when no purge runs.
     */
    @Synchronized
    fun createWaitTask(): Task? {
        val purge = purgeTask ?: return null
        if (purge.isFinished) return null
        return DeferredTask(purge)
    }

    /**
     * Starts the purge task once the registered loads have finished.
     */
    @Synchronized
    fun runPurge(task: Task) {
        purgeTask = task
        task.onFinishSignal.add { _: Any? -> onPurgeFinish(task) }
        val pending = loads.filter { !it.isFinished }
        if (pending.isEmpty()) {
            task.start()
            return
        }
        var left = pending.size
        for (load in pending) {
            load.onFinishSignal.addOnce { _: Any? ->
                left--
                if (left == 0 && !task.isStarted) task.start()
            }
        }
    }

    @Synchronized
    private fun onPurgeFinish(task: Task) {
        if (purgeTask === task) purgeTask = null
    }
}
