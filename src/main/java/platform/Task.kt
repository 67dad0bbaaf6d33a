package platform

/**
 * A unit of work a thread controller runs ([rs.core.thread.ThreadController.postTask]).
 */
interface Task {
    fun run()
}
