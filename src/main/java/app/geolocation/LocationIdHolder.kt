/*
 * Holds one location id, which can be read from and written to JSON under the "locationId" key,
 * with a platform thread check on access.
 */
package app.geolocation

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import platform.Platform

class LocationIdHolder {
    private var loading = false
    private var locationId: String? = null

    private fun ensureInitialized() {
        // While readFromJson runs, the loading flag skips Platform.checkThread; setLocationId and
        // writeToMap check it on every other call.
        if (loading) return
        Platform.getInstance().checkThread()
    }

    fun getLocationId(): String? {
        return locationId
    }

    fun readFromJson(o: JsonObject?): Boolean {
        // Null input returns false and leaves the stored id unchanged.
        if (o == null) return false
        loading = true
        ensureInitialized()
        setLocationId(JsonUtil.getString(o, "locationId"))
        loading = false
        return true
    }

    fun setLocationId(locationId: String?) {
        this.locationId = locationId
        ensureInitialized()
    }

    fun writeToMap(out: MutableMap<String, JsonElement>) {
        ensureInitialized()
        JsonUtil.putString(out, "locationId", this.locationId)
    }
}
