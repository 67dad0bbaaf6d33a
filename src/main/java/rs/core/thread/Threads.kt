package rs.core.thread

/**
 * The app's threads. The Application sets [mainThreadController] before any activity starts; the
 * others are created on first use.
 */
object Threads {
    lateinit var mainThreadController: ThreadController

    private val model = lazy { ThreadController.create("model") }
    private val worker = lazy { ThreadController.create("worker") }

    val modelThreadController: ThreadController by model

    val workerThreadController: ThreadController by worker

    private val byThread = HashMap<Thread, ThreadController>()

    /**
     * Remembers the controller of a thread the app runs, such as the GL thread.
     */
    @Synchronized
    fun register(controller: ThreadController) {
        byThread[controller.thread] = controller
    }

    @Synchronized
    fun unregister(controller: ThreadController) {
        if (byThread[controller.thread] === controller) byThread.remove(controller.thread)
    }

    /**
     * The controller of the calling thread: a registered one, the model or worker thread's, else
     * the main thread's.
     */
    @Synchronized
    fun current(): ThreadController {
        val t = Thread.currentThread()
        byThread[t]?.let { return it }
        if (model.isInitialized() && model.value.thread === t) return model.value
        if (worker.isInitialized() && worker.value.thread === t) return worker.value
        return mainThreadController
    }
}
