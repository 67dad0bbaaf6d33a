package yo.lib.mp.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import rs.core.event.SimpleSignal
import rs.core.json.JsonUtil
import yo.core.location.LocationManager
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.RandomLandscapeController
import yo.lib.mp.model.storage.YoStorage

/**
 * The landscape chosen for each location, by resolved location id, stored in the model storage as
 * "landscapes". A chosen id may be "#random", which [resolveLandscapeId] turns into the random
 * controller's current landscape. Locations with no choice get [defaultLandscapeId].
 */
class LandscapeManager(private val locationManager: LocationManager) {
    /**
     * Dispatched when a location's landscape is chosen.
     */
    val onChange = SimpleSignal()

    val randomController = RandomLandscapeController()

    val defaultLandscapeId: String = NativeLandscapeIds.VILLAGE

    private val selections = LinkedHashMap<String, String>()

    /**
     * The landscape chosen for the selected location, "#random" included.
     */
    val selectedLandscapeId: String
        get() = findLandscapeIdForLocationId(locationManager.selectedId)

    /**
     * The landscape chosen for the location, "#random" included; the default when none was
     * chosen or the location does not resolve.
     */
    @Synchronized
    fun findLandscapeIdForLocationId(locationId: String?): String {
        val id = locationManager.resolveId(locationId) ?: return defaultLandscapeId
        return selections[id] ?: defaultLandscapeId
    }

    /**
     * "#random" becomes the random controller's current landscape (the default before its first
     * pick); other ids are normalized.
     */
    fun resolveLandscapeId(landscapeId: String): String {
        if (landscapeId == RANDOM) return randomController.currentId ?: defaultLandscapeId
        if (landscapeId.isBlank()) return defaultLandscapeId
        return LandscapeInfo.normalizeId(landscapeId)
    }

    /**
     * Chooses the landscape for the location and saves; a location that does not resolve is
     * ignored.
     */
    fun selectLandscape(locationId: String, landscapeId: String) {
        val id = locationManager.resolveId(locationId) ?: return
        synchronized(this) {
            if (selections[id] == landscapeId) return
            selections[id] = landscapeId
            YoStorage.writeJson(STORAGE_NAME, JsonObject(mapOf("selections" to JsonObject(selections.mapValues { JsonPrimitive(it.value) }))))
        }
        onChange.dispatch()
    }

    fun load() {
        val j = JsonUtil.getObject(YoStorage.readJson(STORAGE_NAME), "selections")
        synchronized(this) {
            selections.clear()
            if (j != null) {
                for ((k, v) in j) {
                    (v as? JsonPrimitive)?.contentOrNull?.let { selections[k] = it }
                }
            }
        }
        randomController.load()
    }

    companion object {
        const val RANDOM = "#random"
        private const val STORAGE_NAME = "landscapes"
    }
}
