package threading

import platform.Platform
import rs.core.thread.ThreadController

/**
 * Where a task's work runs: BACKGROUND is the worker thread.
 */
enum class ThreadTarget {
    BACKGROUND;

    fun threadController(): ThreadController = when (this) {
        BACKGROUND -> Platform.getWorkerThread()
    }
}
