package analytics

import rs.core.info

/**
 * Records the app's usage events: each event is logged with its parameters and counted by name.
 */
object Analytics {
    private val counts = LinkedHashMap<String, Int>()

    /**
     * Logs [name] with its optional [params] and increments its count.
     */
    fun logEvent(name: String, params: Map<String, String>?) {
        synchronized(counts) {
            counts[name] = (counts[name] ?: 0) + 1
        }
        info(if (params.isNullOrEmpty()) "analytics: $name" else "analytics: $name $params")
    }

    fun event(name: String, params: Map<String, Any?>?) = logEvent(name, params?.mapValues { it.value.toString() })

    fun count(name: String): Int = synchronized(counts) { counts[name] ?: 0 }
}
