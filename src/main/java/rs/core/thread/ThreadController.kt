package rs.core.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import concurrent.MpRunnable

/**
 * Runs work on one thread. Work posted from any thread runs there in the order it was posted;
 * [checkThread] tells code that must run there that it does. A controller over a looper posts
 * through its handler; a subclass for a thread the app does not own (the GL thread) overrides
 * [postRunnable] and learns its thread through [onThreadSet].
 */
open class ThreadController() {
    private var handler: Handler? = null
    private var threadValue: Thread? = null
    private var done = false

    var name: String = "thread"

    @JvmField
    var isDisposing = false

    constructor(handler: Handler, name: String = handler.looper.thread.name) : this() {
        this.handler = handler
        this.name = name
        onThreadSet(handler.looper.thread)
    }

    fun thread(): Thread = checkNotNull(threadValue) { "ThreadController($name): no thread yet" }

    val thread: Thread
        @JvmName("threadValue") get() = thread()

    /**
     * Tells the controller which thread it runs work on.
     */
    open fun onThreadSet(thread: Thread) {
        threadValue = thread
    }

    fun setThread(thread: Thread) = onThreadSet(thread)

    fun isAlive(): Boolean = !done && !isDisposing

    fun setDone(value: Boolean) {
        done = value
    }

    fun isDisposed(): Boolean = isDisposing

    fun isCurrent(): Boolean = threadValue != null && Thread.currentThread() === threadValue

    fun checkThread() {
        check(isCurrent()) {
            "ThreadController($name): called on ${Thread.currentThread().name}"
        }
    }

    fun assertThread() = checkThread()

    fun verify() = checkThread()

    fun check() = checkThread()

    private val pending = ArrayDeque<MpRunnable>()

    /**
     * Queues the work on this controller's thread.
     */
    open fun postRunnable(r: MpRunnable) {
        val h = checkNotNull(handler) { "ThreadController($name) has no handler" }
        synchronized(pending) { pending.addLast(r) }
        h.post { runNext() }
    }

    private fun runNext(): Boolean {
        val r = synchronized(pending) { pending.removeFirstOrNull() } ?: return false
        r.run()
        return true
    }

    /**
     * Runs the work queued so far now, on this thread.
     */
    fun flush() {
        checkThread()
        while (runNext()) {
        }
    }

    /**
     * This controller as the queue its thread's events go through.
     */
    val dispatcher: ThreadController
        get() = this

    val scheduler: ThreadController
        get() = this

    /**
     * Makes a controller that stopped after a failure run work again.
     */
    fun reset() {
        done = false
    }

    open fun runOnGlThread(lambda: () -> Unit) = postRunnable(MpRunnable { lambda() })

    fun post(action: () -> Unit) {
        if (isDisposing) return
        postRunnable(MpRunnable { action() })
    }

    fun post(action: Runnable) = post { action.run() }

    fun postTask(task: platform.Task) = post { task.run() }

    fun enqueue(action: () -> Unit) = post(action)

    fun enqueue(command: platform.Command) = post { command.run() }

    fun queue(command: platform.Command) = enqueue(command)

    /**
     * Tells [tickSignal]'s listeners, once on this thread however often it is invalidated, that a
     * new frame is wanted.
     */
    val tickSignal = rs.core.event.Signal()

    val ticker: Invalidator by lazy { Invalidator({ tickSignal.dispatch(this) }, "$name.ticker", this) }

    fun runLater(action: () -> Unit) = post(action)

    fun postLater(action: () -> Unit) = post(action)

    /**
     * Runs at once when called on this thread, else posts.
     */
    fun async(action: () -> Unit) {
        if (isCurrent()) action() else post(action)
    }

    /**
     * Runs the work on this thread after the delay, timed by the main looper's clock.
     */
    fun schedule(action: () -> Unit, delayMs: Long) {
        if (isDisposing) return
        val h = handler ?: mainHandler
        h.postDelayed({ if (h === handler) action() else post(action) }, delayMs)
    }

    fun postLater(delayMs: Long, action: () -> Unit) = schedule(action, delayMs)

    fun postDelayed(action: () -> Unit, delayMs: Long) = schedule(action, delayMs)

    open fun dispose() {
        isDisposing = true
        val h = handler ?: return
        h.removeCallbacksAndMessages(null)
        if (h.looper !== Looper.getMainLooper()) h.looper.quitSafely()
    }

    override fun toString(): String = "ThreadController($name)"

    companion object {
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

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
