package platform

/**
 * A unit of work queued to a thread or a render queue and run there.
 */
fun interface Command {
    fun run()
}
