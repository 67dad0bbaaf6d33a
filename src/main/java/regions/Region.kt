package regions

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

/**
 * The administrative region a location lies in, as the location server describes it: its id and
 * whether weather radar covers it.
 */
class Region(
    var id: String? = null,
    var isRadarSupported: Boolean = false,
) {
    fun readJson(o: JsonObject?) {
        id = JsonUtil.getString(o, "id")
        isRadarSupported = JsonUtil.getBoolean(o, "radar", false)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "id", id)
        JsonUtil.putBoolean(map, "radar", isRadarSupported, false)
    }

    fun copy(): Region = Region(id, isRadarSupported)

    override fun toString(): String = "Region(id=$id, radar=$isRadarSupported)"
}
