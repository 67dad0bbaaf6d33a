package core

import platform.Platform

/**
 * Resources an activity waits for before it shows its content, made ready once by [setReady].
 * Callbacks run on the main thread: at once when already ready, otherwise when ready, in the
 * order they were added.
 */
class AsyncResources {
    @Volatile
    var isReady = false
        private set

    private val callbacks = ArrayList<ReadyCallback>()

    fun whenReady(callback: ReadyCallback) {
        if (isReady) {
            callback.run()
            return
        }
        synchronized(callbacks) { callbacks.add(callback) }
    }

    fun setReady() {
        Platform.mainThread().async {
            if (isReady) return@async
            isReady = true
            val ready = synchronized(callbacks) {
                val list = callbacks.toList()
                callbacks.clear()
                list
            }
            for (callback in ready) {
                callback.run()
            }
        }
    }
}
