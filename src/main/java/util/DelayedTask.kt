package util

/**
 * An action a [RenderTimer] runs once after [delayMs]; [run] is told whether it was cancelled
 * instead of running on time.
 */
abstract class DelayedTask(val delayMs: Long) {
    /**
     * Set once the task ran or was cancelled; a finished task is not run again.
     */
    var isFinished = false
        internal set

    abstract fun run(isCancelled: Boolean)
}
