package host

import platform.Platform

/**
 * Keeps the last [CAPACITY] trace lines of the host (activity and window life cycle), each with
 * its time, so a crash report can show what led to it. Every line is also logged.
 */
object TraceLog {
    const val CAPACITY = 100

    private val lines = ArrayDeque<String>(CAPACITY)

    fun log(message: String) {
        val line = "${Platform.currentTimeMs()} [${Thread.currentThread().name}] $message"
        synchronized(lines) {
            if (lines.size == CAPACITY) {
                lines.removeFirst()
            }
            lines.addLast(line)
        }
        rs.core.log(line)
    }

    /**
     * The kept lines, oldest first.
     */
    fun lines(): List<String> = synchronized(lines) { lines.toList() }
}
