package app.geolocation

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

/**
 * A weather station a location takes its current weather from.
 */
class Station(val id: String, val name: String, val shortName: String?) {
    fun copy(): Station = Station(id, name, shortName)

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "id", id)
        JsonUtil.putString(map, "name", name)
        JsonUtil.putString(map, "shortName", shortName)
    }

    companion object {
        /**
         * Null for a missing node or one without an id.
         */
        @JvmStatic
        fun fromJson(o: JsonObject?): Station? {
            val id = JsonUtil.getString(o, "id") ?: return null
            return Station(id, JsonUtil.getString(o, "name") ?: id, JsonUtil.getString(o, "shortName"))
        }
    }
}
