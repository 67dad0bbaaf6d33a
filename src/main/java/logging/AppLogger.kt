/*
 * Collects named context values and reported throwables, and logs each report with its stack trace
 * and the current context. The put, set and log aliases all route to setContextValue, and the
 * error and report aliases to logException; both hold the object's lock.
 */
package logging

import rs.core.formatStackTrace
import rs.core.log

/**
 * The crash reporter's side of logging: values set here describe the app's state and are printed
 * with every reported error, which goes to the log.
 */
object AppLogger {
    /**
     * Insertion-ordered, so the logged context lists keys in the order they were first set;
     * setting a key again replaces its value in place.
     */
    private val context = LinkedHashMap<String, Any?>()

    /**
     * Errors reported so far, newest last.
     */
    val reported = ArrayList<Throwable>()

    @Synchronized
    fun setContextValue(key: String, value: Any?) {
        context[key] = value
    }

    @Synchronized
    fun contextValue(key: String): Any? = context[key]

    /**
     * Aliases that only store the value; none of them logs.
     */
    fun putString(key: String, value: String?) = setContextValue(key, value)
    fun putBoolean(key: String, value: Boolean) = setContextValue(key, value)
    fun putInt(key: String, value: Int) = setContextValue(key, value)
    fun putValue(key: String, value: Any?) = setContextValue(key, value)
    fun putParam(key: String, value: Any?) = setContextValue(key, value)
    fun setFloat(key: String, value: Float) = setContextValue(key, value)
    fun setInt(key: String, value: Int) = setContextValue(key, value)
    fun setString(key: String, value: String?) = setContextValue(key, value)
    fun setValue(key: String, value: Any?) = setContextValue(key, value)
    fun setExtra(key: String, value: Any?) = setContextValue(key, value)
    fun setCustomKey(key: String, value: Any?) = setContextValue(key, value)
    fun addInfo(key: String, value: Any?) = setContextValue(key, value)
    fun logString(key: String, value: String?) = setContextValue(key, value)
    fun info(key: String, value: String?) = setContextValue(key, value)
    fun flag(key: String, value: Boolean) = setContextValue(key, value)
    fun logInt(key: String, value: Int) = setContextValue(key, value)
    fun log(key: String, value: Any?) = setContextValue(key, value)

    /**
     * Stores, then reports: logIntError("retries", 3) logs an IllegalStateException "retries=3"
     * with retries=3 already in the context.
     */
    fun logIntError(key: String, value: Int) {
        setContextValue(key, value)
        logException(IllegalStateException("$key=$value"))
    }

    @Synchronized
    fun logException(e: Throwable) {
        reported.add(e)
        // Runs under the lock, so setContextValue cannot change the map while it is printed.
        log("AppLogger: ${formatStackTrace(e)}\ncontext=$context")
    }

    fun logError(e: Throwable) = logException(e)
    fun logError(message: String) = logException(IllegalStateException(message))
    fun error(e: Throwable) = logException(e)
    fun error(message: String) = logError(message)
    fun report(e: Throwable) = logException(e)
    fun reportError(e: Throwable) = logException(e)
    fun reportException(e: Throwable) = logException(e)

    /**
     * Logs one line with no stack trace and adds nothing to reported.
     */
    fun warning(key: String, value: Any?) {
        setContextValue(key, value)
        log("AppLogger warning: $key=$value")
    }
}
