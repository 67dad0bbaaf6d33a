/*
 * Reads and writes option values held as JSON: longs, string sets and maps from string to long.
 * Getters accept a possibly null object and fall back to the default or a new empty mutable
 * collection when the key is absent or of another type. Setters write into a mutable map and
 * remove the key when the value equals the default or is empty, so only non-default values are
 * stored.
 */
package yo.core.options

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import rs.core.json.JsonUtil

/**
 * Number and string-set reading and writing for option nodes, beside [JsonUtil].
 */
internal object OptionsJson {
    fun getLong(j: JsonObject?, key: String, default: Long): Long =
        (JsonUtil.getElement(j, key) as? JsonPrimitive)?.longOrNull ?: default

    /**
     * Writes the value only when it differs from the default.
     */
    fun setLong(j: MutableMap<String, Any>, key: String, value: Long, default: Long) {
        if (value == default) j.remove(key) else j[key] = JsonPrimitive(value)
    }

    fun getStringSet(j: JsonObject?, key: String): MutableSet<String> {
        val array = JsonUtil.getElement(j, key) as? JsonArray ?: return LinkedHashSet()
        // Elements that are not primitives, and JSON nulls, are skipped; duplicates collapse while
        // first-seen order is kept.
        return array.mapNotNullTo(LinkedHashSet()) { (it as? JsonPrimitive)?.contentOrNull }
    }

    /**
     * An empty set leaves no key.
     */
    fun setStringSet(j: MutableMap<String, Any>, key: String, value: Set<String>) {
        if (value.isEmpty()) j.remove(key) else j[key] = JsonArray(value.map { JsonPrimitive(it) })
    }

    fun getLongMap(j: JsonObject?, key: String): MutableMap<String, Long> {
        val o = JsonUtil.getObject(j, key) ?: return LinkedHashMap()
        val result = LinkedHashMap<String, Long>()
        // Entries whose value does not parse as a long are dropped, e.g. {"a":3,"b":"x"} gives
        // {a=3}.
        for ((k, v) in o) {
            (v as? JsonPrimitive)?.longOrNull?.let { result[k] = it }
        }
        return result
    }

    fun setLongMap(j: MutableMap<String, Any>, key: String, value: Map<String, Long>) {
        if (value.isEmpty()) j.remove(key) else j[key] = JsonObject(value.mapValues { JsonPrimitive(it.value) })
    }
}
