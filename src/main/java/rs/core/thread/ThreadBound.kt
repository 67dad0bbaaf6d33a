package rs.core.thread

import platform.Platform

/**
 * An object used on one thread: the thread it was created on unless one is given. Inter-thread
 * children move with it: adding one binds it to this object's thread, and [setThreadController]
 * rebinds the whole tree.
 */
open class ThreadBound(thread: ThreadController? = null) {
    var threadController: ThreadController = thread ?: Platform.getThreadController()
        private set

    private val interThreadChildren = ArrayList<ThreadBound>()

    fun assertThread() = threadController.assertThread()

    fun setThreadController(thread: ThreadController) {
        threadController = thread
        for (child in interThreadChildren) child.setThreadController(thread)
    }

    fun addInterThreadChild(child: ThreadBound) {
        if (interThreadChildren.contains(child)) return
        interThreadChildren.add(child)
        child.setThreadController(threadController)
    }

    fun removeInterThreadChild(child: ThreadBound) {
        interThreadChildren.remove(child)
    }
}
