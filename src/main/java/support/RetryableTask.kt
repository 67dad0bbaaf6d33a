package support

import connectivity.FeatureFlags
import platform.Platform
import rs.core.log
import rs.core.thread.ThreadController

/**
 * Retries a failed operation: after each [notifyFinished] it calls its handler once more, after a
 * delay that doubles from 5 s up to 5 min, or sooner when the network comes back if
 * [setRetryOnConnection] is on. [stop] forgets any pending retry and resets the delay.
 */
class RetryableTask(private val handler: () -> Unit) {
    var name: String? = null
    private var retryOnConnection = false
    private var delayMs = FIRST_DELAY_MS
    private var pending = false
    private var generation = 0
    private val thread: ThreadController = Platform.getThreadController()
    private val connectionListener: () -> Unit = { onConnectionChange() }

    fun setRetryOnConnection(value: Boolean) {
        retryOnConnection = value
    }

    fun notifyFinished() {
        if (pending) return
        pending = true
        val gen = ++generation
        log("RetryableTask($name) retry in $delayMs ms")
        thread.schedule({ if (gen == generation) fire() }, delayMs)
        delayMs = (delayMs * 2).coerceAtMost(MAX_DELAY_MS)
        if (retryOnConnection) FeatureFlags.getConnectionSignal().add(connectionListener)
    }

    fun stop() {
        generation++
        pending = false
        delayMs = FIRST_DELAY_MS
        FeatureFlags.getConnectionSignal().remove(connectionListener)
    }

    private fun onConnectionChange() {
        if (pending && FeatureFlags.isNetworkConnected()) thread.post { if (pending) fire() }
    }

    private fun fire() {
        generation++
        pending = false
        FeatureFlags.getConnectionSignal().remove(connectionListener)
        handler()
    }

    private companion object {
        const val FIRST_DELAY_MS = 5000L
        const val MAX_DELAY_MS = 300000L
    }
}
