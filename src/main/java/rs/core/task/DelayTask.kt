package rs.core.task

/**
 * A task that finishes [delayMs] ms after it starts, on its thread.
 */
open class DelayTask(private val delayMs: Long) : Task() {
    override fun doStart() {
        threadController.schedule({ if (!isFinished) done() }, delayMs)
    }
}
