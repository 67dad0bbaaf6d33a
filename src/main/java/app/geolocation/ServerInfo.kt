/*
 * Holds the location server's answer about one location and moves it to and from JSON nodes.
 * readJson fills every field from a node: a missing name falls back to the id, and a missing
 * serverName falls back to empty text. writeJson writes the fields out, with region and country as
 * nested nodes. copyFrom takes every field from another info. The constructor reads the node given
 * to it, if there is one. The region and country objects are never replaced, only filled in place.
 */
package app.geolocation

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import regions.Region
import rs.core.json.JsonUtil
import rs.core.thread.ThreadBound
import rs.core.thread.ThreadController
import sampling.CountryInfo

/**
 * What the location server tells about a location: its id and name, its place in the
 * "country/region/..." path ([serverName]), coordinates, UTC offset in hours ([offset]), region
 * and country climate; a district also names its city.
 */
class ServerInfo(json: JsonObject? = null, thread: ThreadController? = null) : ThreadBound(thread) {
    var id: String = ""
        private set
    var name: String = ""
        private set
    var serverName: String = ""
        private set
    /**
     * NaN marks a coordinate or offset not known yet; putNumber turns it into null when writing.
     */
    var latitude = Double.NaN
        private set
    var longitude = Double.NaN
        private set
    var offset = Float.NaN
        private set
    var isDistrict = false
        private set
    var cityId: String? = null
        private set
    val region = Region()
    val countryInfo = CountryInfo()

    init {
        if (json != null) readJson(json)
    }

    /**
     * False, leaving this info as it was, when the node is missing or has no id.
     */
    fun readJson(o: JsonObject?): Boolean {
        val id = JsonUtil.getString(o, "id") ?: return false
        this.id = id
        // A node with only an id shows that id as its name: {"id":"123"} gives name "123".
        name = JsonUtil.getString(o, "name") ?: id
        serverName = JsonUtil.getString(o, "serverName") ?: ""
        latitude = JsonUtil.getDouble(o, "latitude")
        longitude = JsonUtil.getDouble(o, "longitude")
        offset = JsonUtil.getFloat(o, "offset")
        isDistrict = JsonUtil.getBoolean(o, "district", false)
        cityId = JsonUtil.getString(o, "cityId")
        // Region and country are filled in place because they are vals, so anything holding them
        // sees the new values.
        region.readJson(JsonUtil.getObject(o, "region"))
        countryInfo.readJson(JsonUtil.getObject(o, "country"))
        return true
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "id", id)
        JsonUtil.putString(map, "name", name)
        JsonUtil.putString(map, "serverName", serverName)
        putNumber(map, "latitude", latitude)
        putNumber(map, "longitude", longitude)
        // The Float offset is widened to Double; NaN stays NaN and so is written as null.
        putNumber(map, "offset", offset.toDouble())
        JsonUtil.putBoolean(map, "district", isDistrict, false)
        JsonUtil.putString(map, "cityId", cityId)
        val regionNode = LinkedHashMap<String, JsonElement>()
        region.writeJson(regionNode)
        JsonUtil.put(map, "region", JsonObject(regionNode))
        val countryNode = LinkedHashMap<String, JsonElement>()
        countryInfo.writeJson(countryNode)
        JsonUtil.put(map, "country", JsonObject(countryNode))
    }

    fun copyFrom(other: ServerInfo) {
        id = other.id
        name = other.name
        serverName = other.serverName
        latitude = other.latitude
        longitude = other.longitude
        offset = other.offset
        isDistrict = other.isDistrict
        cityId = other.cityId
        region.id = other.region.id
        region.isRadarSupported = other.region.isRadarSupported
        countryInfo.copyFrom(other.countryInfo)
    }

    /**
     * NaN has no JSON number form, so null is passed in its place.
     */
    private fun putNumber(map: MutableMap<String, JsonElement>, key: String, value: Double) {
        JsonUtil.put(map, key, if (value.isNaN()) null else kotlinx.serialization.json.JsonPrimitive(value))
    }
}
