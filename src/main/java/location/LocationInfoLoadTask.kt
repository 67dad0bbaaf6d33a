/*
 * A request is answered from the cache in doStart when findCached allows it, and otherwise from
 * the server through createUrl. onJsonLoaded parses the reply, may first start a child task for
 * the district's city, and then hands the info to store. The task ends with done() in doStart or
 * store, or through errorFinish or cancel. Cancelling it also cancels a pending city task.
 */
package location

import app.geolocation.LocationInfo
import app.geolocation.LocationInfoCache
import geometry.GeoMath
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.task.TaskEvent

/**
 * Loads a location's info from the location server into LocationInfoCache. A cached id is taken
 * from the cache when the request allows it; for coordinates, [useCachedInfo] takes a cached
 * location within 1 km. A district's city is loaded first when it is not cached, and becomes the
 * district's parent. An info already cached gets the server's new data and keeps the user's
 * settings.
 */
class LocationInfoLoadTask(val request: LocationInfoLoadRequest) : JsonDownloadTask() {
    /**
     * Set just before done() is called, and stays null when the task ends with an error.
     */
    var info: LocationInfo? = null
        private set

    val locationInfo: LocationInfo?
        get() = info

    var altitude = Double.NaN
    var accuracy = Float.NaN
    var useCachedInfo = false

    /**
     * The requested coordinates; NaN for a request by id.
     */
    val latLng: GeoLocation
        get() = GeoLocation(request.latitude.toDouble(), request.longitude.toDouble(), altitude, accuracy)

    /**
     * Kept so that doCancel can cancel the city load. It is cleared when that load finishes.
     */
    private var cityTask: LocationInfoLoadTask? = null

    override fun doStart() {
        val cached = findCached()
        if (cached != null) {
            info = cached
            done()
            return
        }
        startDownload()
    }

    private fun findCached(): LocationInfo? {
        val id = request.locationId
        // With cacheAllowed off, a cached id is still fetched from the server. Only useCachedInfo
        // decides whether coordinates may be answered from the cache.
        if (id != null) return if (request.cacheAllowed) LocationInfoCache.findInfo(id) else null
        if (!useCachedInfo) return null
        val lat = request.latitude.toDouble()
        val lon = request.longitude.toDouble()
        // Takes the first match in the cache's order, not the nearest one. Infos with no server
        // latitude are skipped.
        return LocationInfoCache.getInfos().values.firstOrNull {
            val s = it.server
            !s.latitude.isNaN() && GeoMath.distance(lat, lon, s.latitude, s.longitude) < NEAR_M
        }
    }

    override fun createUrl(): String {
        val params = LinkedHashMap<String, Any?>()
        val id = request.locationId
        if (id != null) {
            params["id"] = id
        } else if (request.byAddress) {
            params["ip"] = "auto"
        } else {
            params["lat"] = request.latitude
            params["lon"] = request.longitude
        }
        // A null client or source is left out of the query by query().
        params["client"] = request.requestKey
        params["source"] = request.source
        return serverUrl("/location?" + query(params))
    }

    override fun onJsonLoaded(json: JsonObject) {
        val loaded = LocationInfo(null, null)
        if (!loaded.readJson(json)) {
            errorFinish(RsError("error", "location info without server data, $request"))
            return
        }
        val cityId = loaded.server.cityId
        // The city is loaded only when it is missing from the cache. Its request carries this
        // request's requestKey but keeps its own defaults for source and cacheAllowed.
        if (loaded.server.isDistrict && cityId != null && LocationInfoCache.findInfo(cityId) == null) {
            val task = LocationInfoLoadTask(LocationInfoLoadRequest(cityId))
            task.request.requestKey = request.requestKey
            cityTask = task
            task.onFinishSignal.add { e: TaskEvent -> onCityLoaded(e.task as LocationInfoLoadTask, loaded) }
            task.start()
            return
        }
        store(loaded)
    }

    private fun onCityLoaded(task: LocationInfoLoadTask, district: LocationInfo) {
        cityTask = null
        // A city result that arrives after this task has finished is ignored. A city error or
        // cancel ends this task the same way.
        if (isFinished) return
        val error = task.getError()
        if (error != null) {
            errorFinish(error)
            return
        }
        if (task.isCancelled) {
            cancel()
            return
        }
        store(district)
    }

    private fun store(loaded: LocationInfo) {
        val cityId = loaded.server.cityId
        if (loaded.server.isDistrict && cityId != null) loaded.parent = LocationInfoCache.findInfo(cityId)
        val existing = LocationInfoCache.findInfo(loaded.id)
        // The existing object is updated in place, so holders of it see the new server data. Its
        // delta is marked changed before apply().
        if (existing != null) {
            existing.server.copyFrom(loaded.server)
            existing.getDelta().changed = true
            existing.apply()
            info = existing
        } else {
            LocationInfoCache.add2(loaded)
            info = loaded
        }
        done()
    }

    override fun doCancel() {
        cityTask?.cancel()
    }

    private companion object {
        /**
         * Radius in meters for matching cached coordinates.
         */
        const val NEAR_M = 1000.0
    }
}
