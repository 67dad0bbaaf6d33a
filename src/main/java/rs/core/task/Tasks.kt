package rs.core.task

import rs.core.RsError
import rs.core.thread.ThreadController

/**
 * Builds a task on another thread, runs it there, and finishes on its own thread as that task did.
 */
open class ThreadTask(private val thread: ThreadController, private val builder: TaskBuilder) : Task() {
    var task: Task? = null
        private set

    /**
     * The task built on the other thread, once built; the same as [task].
     */
    val targetTask: Task?
        get() = task

    override fun doStart() {
        val owner = threadController
        thread.post {
            val t = builder.build()
            task = t
            if (t == null) {
                owner.post { done() }
                return@post
            }
            t.onFinishSignal.add { _: Any? -> owner.post { finishAs(t) } }
            if (!t.isStarted) t.start()
        }
    }

    override fun doCancel() {
        thread.post { task?.cancel() }
    }
}

/**
 * Waits for a task that another owner starts, or builds one on a thread and starts it, and finishes
 * as it did. A task that already finished answers at once.
 */
open class DeferredTask private constructor(
    private var target: Task?,
    private val thread: ThreadController?,
    private val builder: TaskBuilder?,
) : Task() {
    constructor(task: Task) : this(task, null, null)

    constructor(thread: ThreadController, builder: TaskBuilder) : this(null, thread, builder)

    override fun doStart() {
        val t = target
        if (t != null) {
            watch(t)
            return
        }
        val owner = threadController
        checkNotNull(thread).post {
            val built = checkNotNull(builder).build()
            if (built == null) {
                owner.post { done() }
                return@post
            }
            target = built
            built.onFinishSignal.add { _: Any? -> owner.post { finishAs(built) } }
            built.start()
        }
    }

    private fun watch(t: Task) {
        if (t.isFinished) {
            finishAs(t)
            return
        }
        t.onFinishSignal.add { _: Any? -> finishAs(t) }
        if (!t.isStarted) t.start()
    }
}

/**
 * Runs a task and gives up on it after the timeout: the task goes on, this one finishes with a
 * "timeout" error.
 */
open class TimeoutTask(private val timeoutMs: Long, val task: Task) : Task() {
    override fun doStart() {
        task.onFinishSignal.add { _: Any? -> finishAs(task) }
        threadController.schedule({ errorFinish(RsError("timeout", "timeout after $timeoutMs ms")) }, timeoutMs)
        if (!task.isStarted) task.start()
        else if (task.isFinished) finishAs(task)
    }
}

/**
 * Waits for the model's load task.
 */
typealias ModelLoadTask = DeferredTask

/**
 * A task that its owner finishes when what it watches is ready.
 */
typealias LandscapeWatchTask = ManualTask

/**
 * Finishes the task as the other one finished: done, with its error, or cancelled.
 */
internal fun Task.finishAs(other: Task) {
    if (isFinished) return
    val e = other.getError()
    when {
        other.isCancelled -> cancel()
        e != null -> errorFinish(e)
        else -> done()
    }
}
