package core

/**
 * Called once when [AsyncResources] become ready.
 */
fun interface ReadyCallback {
    fun run()
}
