package rs.core.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * Runs work on one thread, through that thread's looper. Work posted from any thread runs there in
 * the order it was posted; [checkThread] tells code that must run there that it does.
 */
open class ThreadController(val handler: Handler, val name: String = handler.looper.thread.name) {
    @JvmField
    var isDisposing = false

    val thread: Thread
        get() = handler.looper.thread

    fun isCurrent(): Boolean = Looper.myLooper() === handler.looper

    fun checkThread() {
        check(isCurrent()) {
            "ThreadController($name): called on ${Thread.currentThread().name}"
        }
    }

    fun assertThread() = checkThread()

    fun verify() = checkThread()

    fun check() = checkThread()

    fun post(action: () -> Unit) {
        if (isDisposing) return
        handler.post(action)
    }

    fun post(action: Runnable) = post { action.run() }

    fun enqueue(action: () -> Unit) = post(action)

    fun runLater(action: () -> Unit) = post(action)

    /**
     * Runs at once when called on this thread, else posts.
     */
    fun async(action: () -> Unit) {
        if (isCurrent()) action() else post(action)
    }

    fun schedule(action: () -> Unit, delayMs: Long) {
        if (isDisposing) return
        handler.postDelayed(action, delayMs)
    }

    fun postLater(delayMs: Long, action: () -> Unit) = schedule(action, delayMs)

    fun dispose() {
        isDisposing = true
        handler.removeCallbacksAndMessages(null)
        if (handler.looper !== Looper.getMainLooper()) handler.looper.quitSafely()
    }

    companion object {
        /**
         * A controller for a new thread of its own.
         */
        fun create(name: String): ThreadController {
            val thread = HandlerThread(name)
            thread.start()
            return ThreadController(Handler(thread.looper), name)
        }

        fun forMainLooper(): ThreadController = ThreadController(Handler(Looper.getMainLooper()), "main")
    }
}
