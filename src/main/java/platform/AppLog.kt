package platform

/**
 * Log lines from Java callers; they go to the core log.
 */
object AppLog {
    @JvmStatic
    fun log(message: String) = rs.core.log(message)

    @JvmStatic
    fun logTagged(tag: String, message: String) = rs.core.logTagged(tag, message)
}
