package rs.core.task

import rs.core.event.EventListener

/**
 * Runs its children together and finishes when all of them have: with the first child's error
 * (unless the child is optional), cancelled when a child is cancelled, else done. Children added
 * while it runs start at once.
 */
open class CompositeTask : Task() {
    val children = ArrayList<Task>()

    private val childFinishListener = object : EventListener<TaskEvent> {
        // A child that finishes on another thread is heard on this task's thread.
        override fun onEvent(value: TaskEvent) = threadController.async { onChildFinish(value.task) }
    }

    private val successive = HashSet<Task>()

    /**
     * A watcher runs until it is told [done] or cancelled: its children's errors are reported through
     * [onErrorSignal] instead of finishing it, and it does not finish when its children have.
     */
    var isWatcher = false
        private set

    fun setWatcher(value: Boolean) {
        isWatcher = value
    }

    /**
     * Adds [task] unless it is null (nothing to wait for).
     */
    fun addOrNot(task: Task?) {
        if (task != null) add(task)
    }

    fun add(task: Task) {
        check(!isFinished) { "add() after finish, $this" }
        task.parent = this
        children.add(task)
        task.onFinishSignal.add(childFinishListener)
        if (isRunning && !task.isStarted && canStart(task)) task.start()
    }

    /**
     * Adds an optional or required child; in mode "successive" it starts only after the children
     * added before it have finished.
     */
    fun add(task: Task, optional: Boolean, mode: String?) {
        task.setOptional(optional)
        if (mode == "successive") successive.add(task)
        add(task)
    }

    fun add(task: Task, optional: Boolean) = add(task, optional, null)

    private fun canStart(task: Task): Boolean {
        if (task !in successive) return true
        return children.takeWhile { it !== task }.all { it.isFinished }
    }

    fun remove(task: Task) {
        if (!children.remove(task)) return
        task.onFinishSignal.remove(childFinishListener)
        task.parent = null
        if (isRunning) {
            startReadyChildren()
            checkAllFinished()
        }
    }

    override fun doStart() {
        startReadyChildren()
        checkAllFinished()
    }

    private fun onChildFinish(child: Task) {
        if (isWatcher) {
            if (child.getError() != null) onErrorSignal.dispatch(TaskEvent(child))
            return
        }
        if (!isRunning) return
        val error = child.getError()
        if (child.isCancelled && !child.isOptional()) {
            cancel()
            return
        }
        if (error != null && !child.isOptional()) {
            errorFinish(error)
            return
        }
        startReadyChildren()
        checkAllFinished()
    }

    private fun startReadyChildren() {
        for (child in children.toTypedArray()) {
            if (isFinished) return
            if (!child.isStarted && canStart(child)) child.start()
        }
    }

    private fun checkAllFinished() {
        if (!isRunning || isWatcher) return
        if (children.all { it.isFinished }) done()
    }

    override fun doCancel() {
        for (child in children.toTypedArray()) child.cancel()
    }

    override fun doRetry() {
        for (child in children.toTypedArray()) {
            if (child.getError() != null && child.getAllowRetry()) child.reset()
        }
    }

    /**
     * Disposes the children that did not succeed; what a child loaded belongs to whoever took it
     * (a landscape disposes the load of its UI atlas itself, for example).
     */
    override fun doDispose() {
        for (child in children.toTypedArray()) if (!child.isSuccess) child.dispose()
        children.clear()
    }
}

/**
 * Finishes when its owner calls [done].
 */
open class ManualTask : Task()
