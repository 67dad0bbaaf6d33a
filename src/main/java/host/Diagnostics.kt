package host

import logging.AppLogger

/**
 * Crash diagnostics of the host. While enabled, an uncaught exception first puts the [TraceLog]
 * lines into the logger's context, then goes on to the handler that was installed before.
 */
object Diagnostics {
    var isEnabled = false
        private set

    private var installed = false

    fun enable(value: Boolean) {
        isEnabled = value
        if (value && !installed) {
            installed = true
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                if (isEnabled) {
                    AppLogger.setString("trace", TraceLog.lines().joinToString("\n"))
                    AppLogger.setString("crashThread", thread.name)
                    AppLogger.logException(e)
                }
                previous?.uncaughtException(thread, e)
            }
        }
    }
}
