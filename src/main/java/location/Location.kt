package location

import app.geolocation.LocationInfo
import app.geolocation.LocationInfoCache
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import weather.LocationWeather
import yo.core.location.LocationDelta
import yo.core.location.LocationKeys
import rs.core.thread.Threads
import yo.lib.mp.model.YoModel

/**
 * The location a window shows: its id as selected ("#home" or a location id), the id that
 * resolves to, its cached info and its weather. [onChange] carries a [DeltaEvent] with a
 * [LocationDelta] telling whether the country or region changed.
 */
class Location {
    /**
     * The places of the village an animal may be put at (H15).
     */
    object Kind {
        /**
         * The bench by the house.
         */
        val BENCH: app.actions.Level.LevelId = village.map.ArenaLevel.AnimalLevel.BENCH
    }

    val onChange = Signal()
    val weather = LocationWeather(null)

    var locationId: String? = null
        private set
    var resolvedId: String? = null
        private set
    private var info: LocationInfo? = null

    val locationInfo: LocationInfo
        get() = checkNotNull(info) { "no location selected" }

    /**
     * The home location while it follows the device.
     */
    val isGeoLocation: Boolean
        get() = LocationKeys.isHome(locationId) && YoModel.locationManager.isGeoLocationEnabled

    fun getId(): String? = locationId

    /**
     * Whether [locationId] is shown as it resolves now: "#home" is not, once home has moved.
     */
    fun isShowing(locationId: String?): Boolean =
        this.locationId == locationId && resolvedId == YoModel.locationManager.resolveId(locationId)

    val resolvedLocationId: String?
        get() = resolvedId

    /**
     * Shows the location once its info is known, loading it first when it is not cached, then calls
     * back on the calling thread; a failed load calls back with the location unchanged. The cache's
     * info belongs to the main thread, so this location keeps a copy bound to the calling thread.
     */
    fun whenReady(locationId: String, callback: () -> Unit) {
        val caller = Threads.current()
        Threads.mainThreadController.post {
            val resolved = checkNotNull(YoModel.locationManager.resolveId(locationId)) { "$locationId does not resolve" }
            val deliver = {
                val copy = LocationInfoCache.findInfo(resolved)?.copy()
                copy?.setThreadController(caller)
                caller.post {
                    if (copy != null) select(locationId, resolved, copy)
                    callback()
                }
            }
            if (LocationInfoCache.findInfo(resolved) != null) {
                deliver()
                return@post
            }
            val task = LocationInfoLoadTask(LocationInfoLoadRequest(resolved))
            task.onFinishSignal.add { _: Any? -> deliver() }
            task.start()
        }
    }

    fun getInfo(): LocationInfo = locationInfo

    /**
     * The selected location's info, or null before one is selected.
     */
    fun findInfo(): LocationInfo? = info

    private fun select(locationId: String, resolved: String, next: LocationInfo) {
        val old = info
        val switched = this.locationId != locationId || resolvedId != resolved
        this.locationId = locationId
        resolvedId = resolved
        info = next
        weather.setLocationId(resolved)
        if (!switched) return
        val countryChanged = old == null || old.countryId != next.countryId
        val regionChanged = old == null || old.server.region.id != next.server.region.id
        onChange.dispatch(DeltaEvent(LocationDelta(switched = true, countryChanged = countryChanged, regionChanged = regionChanged)))
    }
}
