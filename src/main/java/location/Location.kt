package location

import app.geolocation.LocationInfo
import app.geolocation.LocationInfoCache
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import weather.LocationWeather
import yo.core.location.LocationDelta
import yo.core.location.LocationKeys
import yo.lib.mp.model.YoModel

/**
 * The location a window shows: its id as selected ("#home" or a location id), the id that
 * resolves to, its cached info and its weather. [onChange] carries a [DeltaEvent] with a
 * [LocationDelta] telling whether the country or region changed.
 */
class Location {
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

    val resolvedLocationId: String?
        get() = resolvedId

    /**
     * Shows the location once its info is known, loading it first when it is not cached, then calls
     * back; a failed load calls back with the location unchanged.
     */
    fun whenReady(locationId: String, callback: () -> Unit) {
        val resolved = YoModel.locationManager.resolveId(locationId)
        if (resolved != null && LocationInfoCache.findInfo(resolved) != null) {
            select(locationId)
            callback()
            return
        }
        val task = LocationInfoLoadTask(LocationInfoLoadRequest(checkNotNull(resolved) { "$locationId does not resolve" }))
        task.onFinishSignal.add { _: Any? ->
            if (task.isSuccess) select(locationId)
            callback()
        }
        task.start()
    }

    fun getInfo(): LocationInfo = locationInfo

    /**
     * The selected location's info, or null before one is selected.
     */
    fun findInfo(): LocationInfo? = info

    /**
     * Shows the location, whose info must be cached, and points the weather at it.
     */
    fun select(locationId: String) {
        val resolved = checkNotNull(YoModel.locationManager.resolveId(locationId)) { "$locationId does not resolve" }
        val next = checkNotNull(LocationInfoCache.findInfo(resolved)) { "LocationInfo missing, $resolved" }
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
