package rs.core.thread

import platform.Platform

/**
 * Runs its action once on its thread after one or more invalidations.
 */
class Invalidator(
    private val action: () -> Unit,
    val name: String,
    private val thread: ThreadController = Platform.getThreadController(),
) {
    var isValid = true
        private set
    private var disposed = false

    fun invalidate() {
        if (!isValid || disposed) return
        isValid = false
        thread.post {
            if (disposed || isValid) return@post
            validate()
        }
    }

    fun request() = invalidate()

    /**
     * Runs the action now when an invalidation is pending.
     */
    fun validate() {
        if (isValid) return
        isValid = true
        action()
    }

    fun dispose() {
        disposed = true
    }
}
