package rs.core.task

import platform.Platform
import rs.core.RsError
import rs.core.event.Signal
import rs.core.thread.ThreadController

/**
 * A unit of work that starts once and finishes once: done, with an error, or cancelled. Listeners
 * hear of the start through [onStartSignal] and of the finish through [onFinishCallback] and then
 * [onFinishSignal], each with a [TaskEvent]. A task that failed and allows retry can be started
 * again with [retry].
 */
open class Task {
    var name: String? = null
        @JvmName("setNameValue") set

    fun setName(value: String?) {
        name = value
    }

    /**
     * The thread the task was created on.
     */
    val threadController: ThreadController = Platform.getThreadController()

    /**
     * The compound task this one runs in.
     */
    var parent: CompositeTask? = null
        internal set

    val onStartSignal = Signal()
    val onFinishSignal = Signal()
    val onErrorSignal = Signal()
    val onProgressSignal = Signal()

    var onStartCallback: StartCallback? = null
    var onFinishCallback: FinishCallback? = null

    /**
     * The finish callback as a function.
     */
    var onFinishCallbackFun: ((TaskEvent) -> Unit)? = null
        @JvmName("setOnFinishCallbackFunValue") set(value) {
            field = value
            onFinishCallback = value?.let { FinishCallback(it) }
        }

    fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
        onFinishCallbackFun = callback
    }

    private var started = false
    private var running = false
    private var finished = false
    private var cancelled = false
    private var disposed = false
    private var allowRetry = false
    private var optional = false

    var error: RsError? = null
        @JvmName("errorValue") get
        private set

    fun getError(): RsError? = error

    var units = 0
        private set
    var totalUnits = 0
        private set

    val isStarted: Boolean @JvmName("isStartedValue") get() = started
    val isRunning: Boolean @JvmName("isRunningValue") get() = running
    val isFinished: Boolean @JvmName("isFinishedValue") get() = finished
    val isCancelled: Boolean @JvmName("isCancelledValue") get() = cancelled
    val isDisposed: Boolean @JvmName("isDisposedValue") get() = disposed
    val isSuccess: Boolean @JvmName("isSuccessValue") get() = finished && !cancelled && error == null

    fun isStarted(): Boolean = started
    fun isRunning(): Boolean = running
    fun isFinished(): Boolean = finished
    fun isCancelled(): Boolean = cancelled
    fun isDisposed(): Boolean = disposed
    fun isSuccess(): Boolean = isSuccess

    fun setAllowRetry(value: Boolean) {
        allowRetry = value
    }

    fun getAllowRetry(): Boolean = allowRetry

    /**
     * Whether the user may start the task again after an error; the same flag as [getAllowRetry].
     */
    var isUserCanRetryAfterError: Boolean
        get() = allowRetry
        @JvmName("setUserCanRetryAfterErrorValue") set(value) {
            allowRetry = value
        }

    fun setUserCanRetryAfterError(value: Boolean) {
        allowRetry = value
    }

    /**
     * Dispatched when the task ends, whatever the outcome; the same signal as [onFinishSignal].
     */
    val endSignal: Signal
        get() = onFinishSignal

    fun setError(value: RsError?) {
        error = value
    }

    /**
     * An optional task's error does not fail the compound task it runs in.
     */
    fun setOptional(value: Boolean) {
        optional = value
    }

    fun isOptional(): Boolean = optional

    /**
     * A finished task that allows restart starts again from the beginning.
     */
    var isRestartAllowed = false

    fun start() {
        // A task already started (by the composite it was added to, say) is left as it is.
        if (started) {
            if (!finished || !isRestartAllowed) return
            reset()
        }
        check(!disposed) { "Task disposed, $this" }
        started = true
        running = true
        val e = TaskEvent(this)
        onStartCallback?.onStart(e)
        onStartSignal.dispatch(e)
        if (retrying) {
            retrying = false
            doRetry(true)
        } else {
            doInit()
        }
        if (finished) return
        doStart()
    }

    /**
     * Finishes with success.
     */
    fun done() {
        if (finished || !started) return
        doFinishTask()
    }

    fun finish() = done()

    fun errorFinish(e: RsError) {
        if (finished || !started) return
        error = e
        doFinishTask()
    }

    fun cancel() {
        if (finished || cancelled) return
        cancelled = true
        if (!started) return
        doCancel()
        doFinishTask()
    }

    /**
     * Starts a failed task again, when it allows retry.
     */
    fun retry() {
        check(finished && error != null && allowRetry) { "retry() not possible, $this" }
        reset()
        retrying = true
        start()
    }

    /**
     * True while [start] runs for [retry]: then [doRetry] with true is called instead of [doInit].
     */
    private var retrying = false

    internal fun reset() {
        started = false
        finished = false
        cancelled = false
        error = null
        doRetry()
    }

    fun progress(units: Int, total: Int) {
        this.units = units
        this.totalUnits = total
        onProgressSignal.dispatch(TaskEvent(this))
    }

    fun dispose() {
        if (disposed) return
        if (running) cancel()
        disposed = true
        doDispose()
    }

    private fun doFinishTask() {
        running = false
        finished = true
        val e = TaskEvent(this)
        doFinish(e)
        onFinishCallback?.onFinish(e)
        onFinishSignal.dispatch(e)
        if (error != null) onErrorSignal.dispatch(e)
    }

    protected open fun doInit() {}

    protected open fun doStart() {}

    protected open fun doFinish(e: TaskEvent) {}

    protected open fun doCancel() {}

    protected open fun doRetry() {}

    /**
     * Prepares the work again when the task is restarted by [retry] (isRepeat is then true);
     * by default as at the first start.
     */
    protected open fun doRetry(isRepeat: Boolean) {
        doInit()
    }

    protected open fun doDispose() {}

    override fun toString(): String =
        "${javaClass.simpleName}(name=$name, running=$running, finished=$finished, cancelled=$cancelled, error=$error)"

    fun interface FinishCallback {
        fun onFinish(event: TaskEvent)
    }

    fun interface OnFinishListener : FinishCallback

    fun interface FinishListener : FinishCallback

    interface StartCallback {
        fun onStart(event: TaskEvent)
    }

    companion object {
        /**
         * Calls [callback] with whether the task succeeded once it has finished: at once when it
         * already has.
         */
        fun onComplete(task: Task, callback: (Boolean) -> Unit) {
            if (task.isFinished) {
                callback(task.isSuccess)
                return
            }
            task.onFinishSignal.add { _: Any? -> callback(task.isSuccess) }
        }
    }
}

/**
 * What a task's listeners receive.
 */
class TaskEvent(@JvmField val task: Task) {
    fun getTask(): Task = task

    /**
     * Set by a listener that takes charge of the event.
     */
    var consumed = false
        private set

    fun consume() {
        consumed = true
    }

    /**
     * Told later whether the work the event reports should go on (success) or be dropped (cancel).
     */
    var callback: Callback? = null
        @JvmName("callbackValue") get

    fun getCallback(): Callback? = callback

    interface Callback {
        fun onResult(success: Boolean, cancel: Boolean)
    }
}

/**
 * Builds a task when it is needed.
 */
interface TaskBuilder {
    fun build(): Task?
}
