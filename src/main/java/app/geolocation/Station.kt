package app.geolocation

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import location.GeoLocation
import rs.core.json.JsonUtil

/**
 * A weather station a location takes its current weather from: a [description] such as the
 * place it stands in, where it stands ([location], null when unknown), and whether it is only a
 * placeholder for the location's default source rather than a real station.
 */
class Station(val id: String, val name: String, val shortName: String?) {
    var description: String? = null
    var isPlaceholder = false
    var location: GeoLocation? = null

    fun copy(): Station {
        val result = Station(id, name, shortName)
        result.description = description
        result.isPlaceholder = isPlaceholder
        result.location = location
        return result
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "id", id)
        JsonUtil.putString(map, "name", name)
        JsonUtil.putString(map, "shortName", shortName)
        JsonUtil.putString(map, "description", description)
        if (isPlaceholder) JsonUtil.put(map, "placeholder", JsonPrimitive(true))
        location?.let {
            JsonUtil.put(map, "latitude", JsonPrimitive(it.latitude))
            JsonUtil.put(map, "longitude", JsonPrimitive(it.longitude))
        }
    }

    companion object {
        /**
         * Null for a missing node or one without an id.
         */
        @JvmStatic
        fun fromJson(o: JsonObject?): Station? {
            val id = JsonUtil.getString(o, "id") ?: return null
            val result = Station(id, JsonUtil.getString(o, "name") ?: id, JsonUtil.getString(o, "shortName"))
            result.description = JsonUtil.getString(o, "description")
            result.isPlaceholder = JsonUtil.getBoolean(o, "placeholder", false)
            val lat = JsonUtil.getDouble(o, "latitude")
            val lon = JsonUtil.getDouble(o, "longitude")
            if (!lat.isNaN() && !lon.isNaN()) result.location = GeoLocation(lat, lon)
            return result
        }
    }
}
