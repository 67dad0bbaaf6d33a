/*
 * Tracks the device location for pending request tasks and monitoring callers, decides when a new
 * fix needs a fresh location-info download, and keeps an ordered list of visited location ids.
 * Fixes arrive from the assigned LocationService through onLocationChange. A small move answers
 * the waiting tasks from the known info. A larger move goes to the downloader, whose result comes
 * back through onLocationInfoKnown to update the current info and notify the tasks. Continuous
 * updates are wanted only while tasks exist or startMonitoring calls outnumber stopMonitoring
 * calls, and they start only after any one-off request has finished; setLocationService must be
 * called before anything that uses getLocationService.
 */
package app.geolocation

import store.StoreConfig
import store.StoreType
import features.FeatureToggles
import geometry.GeoMath
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import location.GeoLocation
import location.LocationRequest
import location.LocationService
import rs.core.RsError
import rs.core.event.Signal
import rs.core.json.JsonUtil
import rs.core.log
import time.TimeUtils
import weather.WeatherRepository
import weather.WeatherLoadTask
import java.util.LinkedHashMap

class GeoLocationMonitor(private val locationManager: GeoCodec) {
    @JvmField
    val changeSignal = Signal()
    /**
     * The handlers are kept in fields so that setLocationService can pass the same function
     * references to off when detaching; a null fix throws IllegalStateException through
     * checkNotNull.
     */
    private val locationChangeHandler: (GeoLocation?) -> Unit = { onLocationChange(checkNotNull(it)) }
    private val errorHandler: (RsError?) -> Unit = { notifyError(it) }
    private val retryHandler: () -> Unit = { requestLocationRetry() }
    /**
     * When set, addTask answers a new task at once from the known info instead of calling
     * updateMonitoring.
     */
    private var immediateMode = false
    private var locationService: LocationService? = null
    /**
     * Holds the one-off request started by startMonitoring; while it is non-null, updateMonitoring
     * will not start continuous updates.
     */
    private var androidLocationRequest: LocationRequest? = null
    /**
     * Net count of startMonitoring calls not yet matched by stopMonitoring; any nonzero value
     * keeps updates wanted.
     */
    private var monitoringRequestCount = 0
    private var locationInfo: LocationInfo? = null
    /**
     * Kept oldest first. onLocationInfoKnown moves the reported id to the end and caps the list at
     * 50; updateCurrentLocationInfo appends only ids not already present.
     */
    private val visitedLocationIds = ArrayList<String>()

    private fun updateMonitoring() {
        // Example: one pending task and zero monitoring requests gives true, but the feature
        // toggle below can still force it to false.
        var needMonitoring = monitoringRequestCount != 0 || tasks.size != 0
        if (!FeatureToggles.isEnabled()) {
            needMonitoring = false
        }

        if (debug) {
            log("GeoLocationMonitor.updateMonitoring(), needMonitoring=" + needMonitoring)
        }

        // Updates begin once a running one-off request ends, or both would report the same fix.
        if (needMonitoring && androidLocationRequest != null) return

        // Updates are already running when wanted, or already stopped when not, so there is
        // nothing to change.
        if (getLocationService().isActive == needMonitoring) {
            return
        }

        if (!needMonitoring) {
            getLocationService().stopUpdates()
            return
        }

        getLocationService().startUpdates()
    }

    private fun startAndroidLocationRequest() {
        // Precondition: only one one-off request at a time; a second call throws
        // IllegalStateException.
        check(androidLocationRequest == null) { "androidLocationRequestTask is already running" }
        val task = getLocationService().createRequest()
        androidLocationRequest = task
        // The service may produce no request; the field then stays null and nothing is started.
        if (task == null) {
            return
        }
        // Clearing the field before updateMonitoring lets that method get past its early return,
        // so continuous updates can begin once this one fix is in.
        task.onFinishSignal.listen {
            androidLocationRequest = null
            updateMonitoring()
        }
        task.start()
    }

    private fun isSignificantlyAway(lastLat: Double, lastLon: Double, location: GeoLocation): Boolean {
        val currentLatitude = location.latitude
        val currentLongitude = location.longitude
        var needDownload = true
        // NaN in either stored coordinate means there is no previous position, so a download is
        // needed.
        if (!java.lang.Double.isNaN(lastLat) && !java.lang.Double.isNaN(lastLon)) {
            val distance = GeoMath.distance(lastLat, lastLon, currentLatitude, currentLongitude)
            // Threshold in meters: a fix 300 m from the stored position gives false and only
            // refreshes timestamps; 800 m gives true and starts a download.
            needDownload = distance > 500.0
            if (debug && !LocationService.quiet) {
                log("GoogleGeoLocationMonitor.isSignificantlyAway(), " + (if (needDownload) "need download" else "no need to download") + "\ndistance between location and last lastGeoLocation is " + distance + " meters")
            }
        }
        return needDownload
    }

    private fun onLocationChange(location: GeoLocation) {
        if (debug) {
            log("GeoLocationMonitor.locationChange(), ${location.latitude},${location.longitude}, accuracy=${location.accuracy}")
        }
        // Comparison is against the coordinates of the current location info, which
        // onLocationInfoKnown rewrites after each successful download.
        val oldInfo = locationManager.getCurrentLocationInfo()
        val needDownload = isSignificantlyAway(oldInfo.latitude, oldInfo.longitude, location)
        if (needDownload) {
            log("Significant location-change, ${location.latitude},${location.longitude}, accuracy=${location.accuracy}, distance=${GeoMath.distance(oldInfo.latitude, oldInfo.longitude, location.latitude, location.longitude)}")
        }
        val locationInfoDownloader = checkNotNull(locationManager.getDownloader())
        // queried, but the result is not used
        locationInfoDownloader.hasPendingLocation()
        if (!needDownload) {
            // Staying near the known place extends the time spent in the current city, which the
            // two-hour rule in onLocationInfoKnown reads.
            oldInfo.lastCityIdTimestamp = TimeUtils.now()
        }
        if (needDownload) {
            // Tasks are not answered here; they receive their result when the downloader reports
            // back through onLocationInfoKnown.
            locationInfoDownloader.download(location, false)
            return
        }
        // Iterates over a copy because a task handling its result can call removeTask, which
        // changes the tasks list.
        val tmp = ArrayList(tasks)
        val n = tmp.size
        for (i in 0 until n) {
            val task = tmp[i]
            task.onLocationResult(this.locationInfo, null)
        }
    }

    private fun notifyTasksError(e: RsError?) {
        // Each pending task receives the error, which makes it finish with that error;
        // toTypedArray copies the list for the same reason as the snapshots above.
        val tmp = tasks.toTypedArray()
        val n = tmp.size
        for (i in 0 until n) {
            val task = tmp[i]
            task.onLocationResult(null, e)
        }
    }

    private fun notifyError(e: RsError?) {
        notifyTasksError(e)
    }

    private fun requestLocationRetry() {
        locationManager.reloadLocations()
    }

    fun setLocationService(service: LocationService) {
        // Assigning the same service again keeps its existing subscriptions.
        if (locationService == service) return
        // The previous service is unsubscribed using the same handler references and released
        // before the new one is wired up.
        locationService?.let {
            it.locationChangeSignal.off(locationChangeHandler)
            it.locationErrorSignal.off(errorHandler)
            it.locationRetrySignal.remove(retryHandler)
            it.release()
        }

        locationService = service
        service.locationChangeSignal.on(locationChangeHandler)
        service.locationErrorSignal.on(errorHandler)
        service.locationRetrySignal.on(retryHandler)
        locationManager.onLocationServiceChanged()
    }

    fun updateCurrentLocationInfo() {
        // When the current info has no id, locationInfo keeps its previous value and the visited
        // list is left unchanged.
        val locationId = locationManager.getCurrentLocationInfo().locationId
        if (locationId != null) {
            // findInfo can return null, and locationInfo then becomes null.
            locationInfo = LocationInfoCache.findInfo(locationId)
            if (!visitedLocationIds.contains(locationId)) {
                visitedLocationIds.add(locationId)
            }
        }
    }

    fun writeVisitedLocations(parent: MutableList<JsonObject>) {
        // Each id becomes an object holding only "id", appended in list order, which is the form
        // readVisitedLocations reads back.
        for (locationId in visitedLocationIds) {
            val locationObj = LinkedHashMap<String, JsonElement>()
            JsonUtil.putString(locationObj, "id", locationId)
            parent.add(JsonObject(locationObj))
        }
    }

    fun getLocationInfo(): LocationInfo? {
        return locationInfo
    }

    fun getLocationService(): LocationService {
        return locationService ?: throw NullPointerException("locationService is not assigned yet")
    }

    /**
     * Returns the live list, not a copy, so changes made by callers alter the monitor's state.
     */
    fun getVisitedLocationIds(): ArrayList<String> = visitedLocationIds

    fun onLocationInfoKnown(lat: Double, lon: Double, altitude: Double, accuracy: Float, info: LocationInfo) {
        val locationId = info.id
        // Move to end: an id that is already present is removed and re-added, so the size stays
        // the same. A new id on a full list of 50 makes 51 entries, and the oldest entry at index
        // 0 is dropped.
        val ix = visitedLocationIds.indexOf(locationId)
        if (ix != -1) visitedLocationIds.removeAt(ix)
        visitedLocationIds.add(locationId)
        if (visitedLocationIds.size > 50) {
            visitedLocationIds.removeAt(0)
        }
        this.locationInfo = info
        if (debug) {
            log("locationInfoKnown(), id=$locationId, name=${info.displayName}")
        }
        // The info must already be in LocationInfoCache when this is called; otherwise this throws
        // IllegalStateException.
        check(LocationInfoCache.findInfo(locationId) != null) { "LocationInfo is null for locationId=$locationId" }

        val locationInfo = locationManager.getCurrentLocationInfo()
        locationInfo.setCoordinates(lat, lon)
        locationInfo.altitude = altitude
        locationInfo.accuracy = accuracy
        // lastCity is the country of the newly reported id and oldCity that of the id still stored
        // in the current info; both are normalized before they are compared.
        val lastCity = normalize(locationManager.getCountryIdOf(locationId))
        val oldValue = normalize(locationInfo.locationId)
        val oldCity = normalize(locationManager.getCountryIdOf(locationInfo.locationId))
        log("locationInfoKnown(), lat=$lat, lon=$lon, id=$locationId, title=${info.displayName}")
        // Example: firstCityIdTimestamp 0 and lastCityIdTimestamp 9,000,000 give a span of
        // 9,000,000 ms, which is above 7,200,000, so the old country is loaded. Any change of
        // country restarts firstCityIdTimestamp.
        if (oldCity != lastCity) {
            // the previous city was kept for more than two hours
            if (oldCity != null && !TimeUtils.isUnset(locationInfo.firstCityIdTimestamp) && !TimeUtils.isUnset(locationInfo.lastCityIdTimestamp) && locationInfo.lastCityIdTimestamp - locationInfo.firstCityIdTimestamp > 7200000L) {
                locationManager.loadCountry(oldCity)
            }
            locationInfo.firstCityIdTimestamp = TimeUtils.now()
        }
        if (oldValue != locationId) {
            locationInfo.locationId = locationId
        }
        locationInfo.lastCityIdTimestamp = TimeUtils.now()
        // The update is announced only after all fields are set: first to the info's own
        // listeners, then to changeSignal subscribers, then to each pending task.
        locationInfo.dispatchChanges()
        changeSignal.dispatch(null)
        val tmp = ArrayList(tasks)
        val n = tmp.size
        for (i in 0 until n) {
            val task = tmp[i]
            task.onLocationResult(info, null)
        }
    }

    fun removeTask(task: GeoLocationRequestTask) {
        // Removing the last task while no monitoring requests are open lets updateMonitoring stop
        // the updates.
        tasks.remove(task)
        updateMonitoring()
    }

    fun addTask(task: GeoLocationRequestTask) {
        tasks.add(task)

        // In this mode a task gets the known info only while no download is pending, because a
        // pending download will deliver a newer result through onLocationInfoKnown. Otherwise the
        // new task makes needMonitoring true, which starts updates unless a one-off request is
        // running.
        if (immediateMode) {
            val locationInfoDownloader = checkNotNull(locationManager.getDownloader())

            if (this.locationInfo != null && !locationInfoDownloader.hasPendingLocation()) {
                task.onLocationResult(locationInfo, null)
            }
        } else {
            updateMonitoring()
        }
    }

    fun readVisitedLocations(array: JsonArray?) {
        // The list is cleared first, so a null array leaves it empty.
        visitedLocationIds.clear()
        if (array == null) {
            return
        }
        for (i in 0 until array.size) {
            val obj: JsonElement = array[i]
            val locationId = JsonUtil.getString(obj, "id")
            // Entries without an id string are skipped.
            if (locationId != null) {
                visitedLocationIds.add(locationId)
            }
        }
        // After a restore, a current-weather load starts for each visited id only to log its name
        // and the time the data was downloaded.
        if (restored) {
            log("visitedLocations read...")
            val iterLocations = visitedLocationIds.iterator()
            while (iterLocations.hasNext()) {
                val locationId = iterLocations.next()
                val task = WeatherLoadTask(WeatherRepository.createRequest(locationId, "current"))
                task.setOnFinishCallbackFun {
                    val info = LocationInfoCache.findInfo(locationId)
                    val name = info?.displayName
                    val r = task.current
                    log("vl: $name ($locationId)" + if (r != null) ", current.downloaded=" + TimeUtils.formatTime(TimeUtils.toEpochMillis(r.downloadedAt)) else "")
                }
                task.start()
            }
        }
    }

    fun stopService() {
        // Does nothing when no service is assigned, unlike getLocationService, which throws.
        val tmp = locationService ?: return
        tmp.stop()
    }

    fun stopMonitoring() {
        // Each call must match an earlier startMonitoring; an unmatched call throws
        // IllegalStateException.
        check(monitoringRequestCount != 0) { "monitoringRequestCount is 0" }
        monitoringRequestCount--
        updateMonitoring()
    }

    fun pauseService() {
        val tmp = locationService ?: return
        tmp.pause()
    }

    fun startMonitoring() {
        monitoringRequestCount++
        if (!getLocationService().isActive && androidLocationRequest == null) {
            startAndroidLocationRequest()
        }
    }

    companion object Settings {
        @JvmField
        var debug = false
        /**
         * Set through setRestored; when it is true, readVisitedLocations also starts a weather
         * load for each visited location.
         */
        private var restored = false

        /**
         * Evaluated from StoreConfig.storeType on every read.
         */
        val providerName: String
            get() = if (StoreConfig.storeType == StoreType.HUAWEI) "huawei_fused" else "google_fused"

        fun setRestored(restored: Boolean) {
            this.restored = restored
        }
    }

    /**
     * GeoLocationRequestTask instances waiting for a result; a non-empty list keeps continuous
     * updates wanted.
     */
    private val tasks: ArrayList<GeoLocationRequestTask> = ArrayList()
}
