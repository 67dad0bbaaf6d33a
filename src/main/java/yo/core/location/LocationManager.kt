package yo.core.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import app.geolocation.GeoCodec
import app.geolocation.GeoLocationMonitor
import app.geolocation.LocationInfo
import location.LocationInfoLoadRequest
import location.LocationInfoLoadTask
import location.LocationService
import rs.core.task.Task
import core.AppContext
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.json.JsonUtil
import yo.lib.mp.model.storage.YoStorage

/**
 * The selected location and the home location, stored in the model storage as "locations".
 * The selected id is "#home" while the selection follows the home location. Changes are told
 * through [onChange] as a [DeltaEvent] carrying a [LocationManagerDelta].
 */
class LocationManager {
    val onChange = Signal()

    /**
     * The device-location side: the geo location info, its downloader and the monitor.
     */
    val geoCodec = GeoCodec()

    val monitor: GeoLocationMonitor
        get() = geoCodec.monitor

    init {
        // While home follows the device, the place the monitor finds the device in becomes home.
        monitor.changeSignal.add { _: Any? -> if (isGeoLocationEnabled) fixedHome = geoCodec.getGeoLocationInfo().locationId }
    }

    val changeEvent: Signal
        get() = onChange

    /**
     * Dispatched once, when the stored state has been read.
     */
    val onLoaded = Signal()

    var isLoaded = false
        private set

    private var selected: String = LocationKeys.HOME
    private var homeId: String? = null

    private var pendingLocation = false
    private var pendingHome = false
    private var pendingBinding = false

    val selectedId: String
        @JvmName("selectedIdValue") get() = selected

    fun getSelectedId(): String = selectedId

    fun getLocationId(): String = selectedId

    fun getCurrentLocationId(): String = selectedId

    /**
     * The home location's id; null while no home location is known.
     */
    var fixedHome: String?
        get() = homeId
        set(value) {
            val id = LocationKeys.normalizeIdOrNull(value)
            if (homeId == id) return
            homeId = id
            pendingHome = true
            // A selection that follows home now resolves to another location.
            if (LocationKeys.isHome(selected)) pendingLocation = true
            dispatchPending()
        }

    /**
     * Whether the home location follows the device's geo location.
     */
    var isAutoDetectEnabled = false
        set(value) {
            if (field == value) return
            field = value
            // A running window starts or stops watching the device at once, not from its next resume.
            if (pollingController.isRunning) pollingController.run { stop(); start() }
        }

    val isGeoLocationEnabled: Boolean
        get() = isAutoDetectEnabled

    fun isAutoLocation(): Boolean = isAutoDetectEnabled

    /**
     * True when the app may read the device location and a location provider is on.
     */
    val isGeoLocationAvailable: Boolean
        get() {
            val context = AppContext.getContext()
            val permitted = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (!permitted) return false
            val service = context.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager ?: return false
            return service.isLocationEnabled
        }

    /**
     * "#home" resolves to the home location's id (null while none is known); other ids are
     * normalized.
     */
    fun resolveId(locationId: String?): String? {
        if (locationId == null) return null
        if (LocationKeys.isHome(locationId)) return fixedHome
        return LocationKeys.normalizeId(locationId)
    }

    fun resolveLocationId(locationId: String?): String? = resolveId(locationId)

    /**
     * The id the location's info is kept under; throws while "#home" has no home location.
     */
    fun getInfoJson(locationId: String): String = checkNotNull(resolveId(locationId)) { "$locationId does not resolve" }

    /**
     * Selects a location; with [isHome] the selection follows the home location whatever the id.
     */
    fun setLocation(locationId: String, isHome: Boolean) {
        val id = if (isHome) LocationKeys.HOME else LocationKeys.normalizeId(locationId)
        if (id != selected) {
            selected = id
            pendingLocation = true
        }
        dispatchPending()
    }

    fun setCurrentLocation(locationId: String, isHome: Boolean) = setLocation(locationId, isHome)

    fun selectLocation(locationId: String) = setLocation(locationId, LocationKeys.isHome(locationId))

    /**
     * Tells listeners that the locations' landscape bindings were edited.
     */
    fun commit() {
        pendingBinding = true
        dispatchPending()
    }

    private fun dispatchPending() {
        val delta = LocationManagerDelta(
            locationChanged = pendingLocation,
            homeChanged = pendingHome,
            bindingChanged = pendingBinding,
        )
        pendingLocation = false
        pendingHome = false
        pendingBinding = false
        if (delta.isEmpty()) return
        onChange.dispatch(DeltaEvent(delta))
    }

    fun load() {
        val j = YoStorage.readJson(STORAGE_NAME)
        selected = JsonUtil.getString(j, "selectedId")?.let { LocationKeys.normalizeId(it) } ?: LocationKeys.HOME
        homeId = LocationKeys.normalizeIdOrNull(JsonUtil.getString(j, "home"))
        isAutoDetectEnabled = JsonUtil.getBoolean(j, "autoDetect", false)
        // The monitor follows the device location through Android's location manager.
        monitor.setLocationService(LocationService(AppContext.getContext()))
        isLoaded = true
        onLoaded.dispatch(this)
    }

    fun save() {
        val map = LinkedHashMap<String, Any>()
        JsonUtil.setString(map, "selectedId", selected)
        JsonUtil.setString(map, "home", fixedHome)
        JsonUtil.setBoolean(map, "autoDetect", isAutoDetectEnabled)
        YoStorage.writeJson(STORAGE_NAME, JsonUtil.toObject(map))
    }

    fun saveSettings() = save()

    /**
     * The location found from the device's internet address, once asked for and known.
     */
    var ipLocationInfo: LocationInfo? = null
        private set

    var isIpLocationRequested = false
        private set

    private var ipLocationTask: Task? = null

    /**
     * Asks the location server where the device's internet address is, once; later calls return the
     * same task unless it failed.
     */
    fun requestIpLocation(): Task {
        // A request that failed may be made again.
        ipLocationTask?.takeIf { !it.isFinished || it.isSuccess }?.let { return it }
        isIpLocationRequested = true
        val task = LocationInfoLoadTask(LocationInfoLoadRequest.byAddress())
        ipLocationTask = task
        task.onFinishSignal.add { _: Any? -> if (task.isSuccess) ipLocationInfo = task.info }
        task.start()
        return task
    }

    /**
     * Makes the first known location home; without one, the location of the internet address.
     */
    fun addLocation(info: LocationInfo?) {
        val home = info ?: ipLocationInfo ?: return
        fixedHome = home.id
    }

    private val pollingController = Polling()

    /**
     * Watches the device's location while the window runs, when the home follows it.
     */
    fun polling(): Polling = pollingController

    inner class Polling {
        var isRunning = false
            private set

        private var monitoring = false

        fun start() {
            if (isRunning) return
            isRunning = true
            monitoring = isGeoLocationEnabled && isGeoLocationAvailable
            if (monitoring) monitor.startMonitoring()
        }

        fun stop() {
            if (!isRunning) return
            isRunning = false
            if (monitoring) monitor.stopMonitoring()
            monitoring = false
        }
    }

    override fun toString(): String =
        "LocationManager(selectedId=$selected, home=$fixedHome, autoDetect=$isAutoDetectEnabled, loaded=$isLoaded)"

    private companion object {
        const val STORAGE_NAME = "locations"
    }
}
