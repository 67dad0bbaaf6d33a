package platform

/**
 * Work posted to a platform thread, such as the GL thread of a stage.
 */
fun interface PlatformRunnable {
    fun run()
}
