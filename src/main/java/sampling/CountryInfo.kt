package sampling

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The climate of a location's country as the location server gives it: the mean temperature in
 * Celsius of each month, January first. NaN where unknown.
 */
class CountryInfo {
    val monthlyTemperatures = DoubleArray(12) { Double.NaN }

    fun readJson(o: JsonObject?) {
        val array = o?.get("temperatures") as? JsonArray
        for (i in 0 until 12) {
            monthlyTemperatures[i] = array?.getOrNull(i)?.jsonPrimitive?.doubleOrNull ?: Double.NaN
        }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        if (monthlyTemperatures.all { it.isNaN() }) return
        map["temperatures"] = JsonArray(monthlyTemperatures.map { JsonPrimitive(it) })
    }

    fun copyFrom(other: CountryInfo) {
        other.monthlyTemperatures.copyInto(monthlyTemperatures)
    }
}
