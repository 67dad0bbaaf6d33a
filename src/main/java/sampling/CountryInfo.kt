package sampling

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The climate of a location's country as the location server gives it: the mean temperature in
 * Celsius of each month, January first. NaN where unknown.
 */
class CountryInfo {
    val monthlyTemperatures = DoubleArray(12) { Double.NaN }

    /**
     * The country's ISO code ("us"), or null when not given.
     */
    var code: String? = null

    /**
     * Set for a place in no country, which has no flag.
     */
    var noFlag = false

    fun readJson(o: JsonObject?) {
        val array = o?.get("temperatures") as? JsonArray
        for (i in 0 until 12) {
            monthlyTemperatures[i] = array?.getOrNull(i)?.jsonPrimitive?.doubleOrNull ?: Double.NaN
        }
        code = (o?.get("code") as? JsonPrimitive)?.contentOrNull
        noFlag = (o?.get("noFlag") as? JsonPrimitive)?.booleanOrNull ?: false
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        code?.let { map["code"] = JsonPrimitive(it) }
        if (noFlag) map["noFlag"] = JsonPrimitive(true)
        if (monthlyTemperatures.all { it.isNaN() }) return
        map["temperatures"] = JsonArray(monthlyTemperatures.map { if (it.isNaN()) JsonNull else JsonPrimitive(it) })
    }

    fun copyFrom(other: CountryInfo) {
        other.monthlyTemperatures.copyInto(monthlyTemperatures)
        code = other.code
        noFlag = other.noFlag
    }
}
