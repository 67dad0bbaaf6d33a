package rs.core

import java.io.PrintWriter
import java.io.StringWriter

/**
 * The app's log. Lines go to standard output, and to a listener when one is set.
 */
object MpLogger {
    /**
     * Verbose logging and debug-only UI are on.
     */
    @JvmField
    var rd = false

    @JvmField
    var listener: ((String) -> Unit)? = null

    fun getRd(): Boolean = rd

    private const val KEPT_LINES = 100

    private val lines = ArrayDeque<String>()

    /**
     * The last lines logged, oldest first, one a line.
     */
    val log: String
        get() = synchronized(lines) { lines.joinToString("\n") }

    fun log(message: String) {
        println(message)
        synchronized(lines) {
            if (lines.size == KEPT_LINES) lines.removeFirst()
            lines.addLast(message)
        }
        listener?.invoke(message)
    }
}

fun p(message: Any?) = MpLogger.log(message.toString())

fun log(message: Any?) = MpLogger.log(message.toString())

fun log(tag: String, message: Any?) = MpLogger.log("$tag $message")

fun logTagged(tag: String, message: Any?) = log(tag, message)

fun mpLog(message: Any?) = log(message)

fun info(message: Any?) = MpLogger.log("INFO: $message")

fun logInfo(message: Any?) = info(message)

fun logInfo(tag: String, message: Any?) = info("$tag $message")

fun logMessage(message: Any?) = log(message)

fun logDebug(message: Any?) {
    if (MpLogger.rd) log(message)
}

fun logDebug(tag: String, message: Any?) {
    if (MpLogger.rd) log(tag, message)
}

fun severe(message: String) = MpLogger.log("SEVERE: $message")

fun severe(e: Throwable) = severe(formatStackTrace(e))

fun formatStackTrace(e: Throwable): String {
    val out = StringWriter()
    e.printStackTrace(PrintWriter(out))
    return out.toString()
}

/**
 * With full, the whole trace with its causes; else only the throwable and its own frames.
 */
fun formatStackTrace(e: Throwable, full: Boolean): String {
    if (full) return formatStackTrace(e)
    return e.toString() + e.stackTrace.joinToString("") { "\n\tat $it" }
}

/**
 * An error a task finishes with: a kind such as "error" or "timeout", and a message for the user.
 */
class RsError(val id: String, message: String?, cause: Throwable? = null) : Exception(message, cause) {
    constructor(e: Throwable) : this("error", e.message, e)

    override fun toString(): String = "RsError(id=$id, message=$message)"

    /**
     * The kind, message and cause, for logs.
     */
    fun describe(): String = "$id: $message" + (cause?.let { ", cause=$it" } ?: "")

    fun getDetails(): String = describe()
}
