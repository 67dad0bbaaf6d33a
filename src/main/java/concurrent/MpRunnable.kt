package concurrent

/**
 * Work handed to a thread controller.
 */
fun interface MpRunnable {
    fun run()
}
