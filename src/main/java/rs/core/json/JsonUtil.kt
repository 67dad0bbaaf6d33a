/*
 * Reads go through getElement, which treats a JSON null like a missing key, and then cast softly,
 * so a value of the wrong kind reads as missing and the caller's default, null or NaN applies.
 * Writes take a mutable map of elements, which toObject turns into a JsonObject. put is the one
 * path that adds or removes keys, so a null value or a default-valued boolean leaves the key out.
 * The top-level functions forward to the object.
 */
package rs.core.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Reads values from JSON objects, with defaults for missing keys, and writes them into the maps
 * that become JSON objects. Writing null removes a key.
 */
object JsonUtil {
    /**
     * A second Json instance, used only for pretty-printed output; parse and stringify use the
     * default compact one.
     */
    private val formatted = Json { prettyPrint = true }

    fun parse(text: String?): JsonObject? {
        // Null or empty text returns null, and text that parses to an array or primitive also
        // returns null. Malformed text throws from the parser.
        if (text.isNullOrEmpty()) return null
        return Json.parseToJsonElement(text) as? JsonObject
    }

    fun stringify(element: JsonElement): String = Json.encodeToString(JsonElement.serializer(), element)

    fun stringifyFormatted(element: JsonElement): String = formatted.encodeToString(JsonElement.serializer(), element)

    fun getElement(o: JsonObject?, key: String): JsonElement? = o?.get(key)?.takeIf { it !is JsonNull }

    fun getObject(o: JsonObject?, key: String): JsonObject? = getElement(o, key) as? JsonObject

    /**
     * contentOrNull gives the text of string, number and boolean primitives alike, so a number 5
     * reads as "5".
     */
    fun getString(o: JsonObject?, key: String): String? = (getElement(o, key) as? JsonPrimitive)?.contentOrNull

    /**
     * Readers of an element that should be an object; anything else reads as missing.
     */
    fun getObject(o: JsonElement?, key: String): JsonObject? = getObject(o as? JsonObject, key)

    fun getString(o: JsonElement?, key: String): String? = getString(o as? JsonObject, key)

    /**
     * The default when the key is missing or not a string value.
     */
    fun getString(o: JsonObject?, key: String, default: String?): String? = getString(o, key) ?: default

    fun getBoolean(o: JsonElement?, key: String, default: Boolean): Boolean = getBoolean(o as? JsonObject, key, default)

    fun getBoolean(o: JsonObject?, key: String, default: Boolean): Boolean {
        val p = getElement(o, key) as? JsonPrimitive ?: return default
        // Accepts a JSON boolean or the exact strings "true" and "false"; "TRUE" or "1" falls back
        // to the default.
        return p.booleanOrNull ?: p.contentOrNull?.toBooleanStrictOrNull() ?: default
    }

    /**
     * NaN when missing or not a number.
     */
    fun getDouble(o: JsonObject?, key: String): Double =
        (getElement(o, key) as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() } ?: Double.NaN

    /**
     * NaN stays NaN after the narrowing, and a double beyond the Float range becomes infinity.
     */
    fun getFloat(o: JsonObject?, key: String): Float = getDouble(o, key).toFloat()

    fun put(map: MutableMap<String, in JsonElement>, key: String, value: JsonElement?) {
        if (value == null) map.remove(key) else map[key] = value
    }

    fun setString(map: MutableMap<String, in JsonElement>, key: String, value: String?) =
        put(map, key, value?.let { JsonPrimitive(it) })

    fun putString(map: MutableMap<String, in JsonElement>, key: String, value: String?) = setString(map, key, value)

    fun setBoolean(map: MutableMap<String, in JsonElement>, key: String, value: Boolean) = put(map, key, JsonPrimitive(value))

    /**
     * Writes the value only when it differs from the default, which a reader falls back to.
     */
    fun setBooleanWithDefault(map: MutableMap<String, in JsonElement>, key: String, value: Boolean, default: Boolean) {
        if (value == default) map.remove(key) else setBoolean(map, key, value)
    }

    fun setBoolean(map: MutableMap<String, in JsonElement>, key: String, value: Boolean, default: Boolean) =
        setBooleanWithDefault(map, key, value, default)

    fun putBoolean(map: MutableMap<String, in JsonElement>, key: String, value: Boolean, default: Boolean) =
        setBooleanWithDefault(map, key, value, default)

    /**
     * Every value must already be a JsonElement; any other value throws ClassCastException.
     */
    fun toObject(map: Map<String, *>): JsonObject = JsonObject(map.mapValues { it.value as JsonElement })
}

fun getString(o: JsonObject?, key: String): String? = JsonUtil.getString(o, key)

fun getFloat(o: JsonObject?, key: String): Float = JsonUtil.getFloat(o, key)

fun putString(map: MutableMap<String, in JsonElement>, key: String, value: String?) = JsonUtil.setString(map, key, value)

/**
 * NaN removes the key, matching getFloat, which reads a missing key as NaN.
 */
fun putFloat(map: MutableMap<String, in JsonElement>, key: String, value: Float) =
    JsonUtil.put(map, key, if (value.isNaN()) null else JsonPrimitive(value))
