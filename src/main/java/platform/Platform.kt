package platform

import rs.core.thread.ThreadController
import rs.core.thread.Threads

/**
 * The app's threads and clock.
 */
object Platform {
    val mainThread: ThreadController
        @JvmName("mainThreadValue") get() = Threads.mainThreadController

    fun mainThread(): ThreadController = mainThread

    val mainThreadController: ThreadController
        @JvmName("mainThreadControllerValue") get() = mainThread

    fun getMainThreadController(): ThreadController = mainThread

    /**
     * The thread YoModel is read and changed on: the main thread, where the app and its windows
     * change it.
     */
    fun modelThread(): ThreadController = mainThread

    fun getModelThread(): ThreadController = modelThread()

    fun getWorkerThread(): ThreadController = Threads.workerThreadController

    /**
     * The controller of the calling thread.
     */
    val thread: ThreadController
        @JvmName("threadValue") get() = Threads.current()

    val currentThread: ThreadController?
        get() = Threads.current()

    fun getThreadController(): ThreadController = thread

    fun threadController(): ThreadController = thread

    fun getInstance(): ThreadController = thread

    fun instance(): ThreadController = thread

    fun sysMessage(): ThreadController = mainThread

    fun currentThreadId(): Long = Thread.currentThread().id

    fun currentThreadName(): String = Thread.currentThread().name

    fun currentTimeMs(): Long = System.currentTimeMillis()

    fun getTimeMillis(): Long = currentTimeMs()

    fun now(): Long = currentTimeMs()

    fun format(values: FloatArray): String = values.joinToString(", ", "[", "]")

    /**
     * The number written by a printf [pattern] ("%.0f" gives "12"), in the root locale.
     */
    fun format(value: Float, pattern: String): String = String.format(java.util.Locale.ROOT, pattern, value)
}
