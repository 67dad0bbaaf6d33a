package platform

/**
 * How this build runs. Release values by default; tests and the debug panel change them.
 */
object BuildFlags {
    @JvmField
    var isDebug = false

    fun isDebug(): Boolean = isDebug
}
