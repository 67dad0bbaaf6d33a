/*
 * Turns a reported GeoLocation into location info under a fixed locationId key. download stores
 * the location as pending, waits for a network connection if needed, and then runs a CompositeTask
 * holding a LocationInfoLoadTask. On success the result goes to the monitor's onLocationInfoKnown,
 * and optional weather loads are added to the same composite task. pendingLocation stays non-null
 * until that point, and hasPendingLocation reports it. Retries come from RetryableTask and from
 * connection changes, both through restartTask, and finish clears all state.
 */
package app.geolocation

import connectivity.FeatureFlags
import location.GeoLocation
import location.LocationInfoLoadRequest
import location.LocationInfoLoadTask
import rs.core.log
import rs.core.task.CompositeTask
import support.RetryableTask
import weather.WeatherRepository
import weather.WeatherLoadTask as WeatherTask
import yo.lib.mp.model.YoModel

class SimpleLocationInfoDownloader(private val locationId: String) : LocationInfoDownloader() {
    private var task: CompositeTask? = null
    private var locationTask: LocationInfoLoadTask? = null
    /**
     * Non-null from download until a successful load or finish; the monitor uses
     * hasPendingLocation to tell that a newer result is on its way.
     */
    private var pendingLocation: GeoLocation? = null
    private var includeCurrent = false
    private var includeNowcasting = false
    private var forecastRequested = false
    private val retryHandler: () -> Unit = { onRetryRequested() }
    private val retryableTask = RetryableTask(retryHandler)

    init {
        retryableTask.name = "SimpleLocationInfoDownloader"
        retryableTask.setRetryOnConnection(true)
    }

    private fun checkPendingLocation() {
        check(pendingLocation != null) { "pendingLocation is null" }
    }

    private fun checkPendingLocationLoaded() {
        check(pendingLocation != null) { "pendingLocation is null" }
    }

    private fun createCompositeTask(ignoreCache: Boolean): CompositeTask {
        val task = CompositeTask()
        // ignoreCache is inverted into useCachedInfo, so download(location, false) allows cached
        // info, and so does every restart.
        val locationTask = createLoadTask(!ignoreCache)
        locationTask.setOnFinishCallbackFun { onTaskFinished(locationTask) }
        this.locationTask = locationTask
        task.add(locationTask)
        return task
    }

    private fun createLoadTask(useCachedInfo: Boolean): LocationInfoLoadTask {
        val geoLocation = checkNotNull(pendingLocation)
        // Coordinates are narrowed to Float for the request; altitude and accuracy are carried on
        // the task instead.
        val request = LocationInfoLoadRequest(geoLocation.latitude.toFloat(), geoLocation.longitude.toFloat())
        // Requests are keyed by this downloader's locationId, not by the location being resolved.
        request.requestKey = locationId
        val locationTask = LocationInfoLoadTask(request)
        locationTask.setAllowRetry(true)
        locationTask.altitude = geoLocation.altitude
        locationTask.accuracy = geoLocation.accuracy
        locationTask.useCachedInfo = useCachedInfo
        locationTask.setName("LocationInfoLoadTask from SimpleLocationInfoDownloader")
        return locationTask
    }

    private fun onRetryRequested() {
        log("SimpleLocationInfoDownloader.onRetry()")
        // A retry is valid only while a location is still pending; otherwise checkNotNull throws.
        checkNotNull(pendingLocation)
        restartTask()
    }

    private fun finish() {
        log("SimpleGeoLocationInfoDownloader.finish()")
        retryableTask.stop()
        // Detaches the connection listener added in download and clears the pending location, so
        // hasPendingLocation turns false.
        FeatureFlags.getConnectionSignal().remove(::onConnectionChange)
        this.task = null
        this.locationTask = null
        this.pendingLocation = null
    }

    private fun onConnectionChange() {
        if (GeoLocationMonitor.debug) {
            log("SimpleLocationInfoDownloader.onConnectionChange(), networkConnected=" + FeatureFlags.isNetworkConnected())
        }
        // If the device was offline when download ran, only the pending location was stored; a
        // reconnect starts the work here.
        if (FeatureFlags.isNetworkConnected() && hasPendingLocation()) {
            restartTask()
        }
    }

    private fun onTaskFinished(locationTask: LocationInfoLoadTask) {
        log("SimpleLocationInfoDownloader.onTaskFinish()")
        if (locationTask.getError() != null) {
            log("error=${locationTask.getError()}")
        } else if (locationTask.isCancelled) {
            log("cancelled")
        } else if (locationTask.isSuccess) {
            // Success path: the monitor updates the current location and answers its waiting tasks
            // before any weather load is added.
            val monitor = YoModel.locationManager.monitor
            val info = locationTask.info ?: throw IllegalStateException("task.info is null")
            val latLng = locationTask.latLng
            monitor.onLocationInfoKnown(latLng.latitude, latLng.longitude, locationTask.altitude, locationTask.accuracy, info)
            val task = task ?: throw IllegalStateException("compositeTask is null")
            if (includeCurrent) {
                val request = WeatherRepository.createRequest("#home", "current")
                request.locationId = this.locationId
                val currentTask = WeatherTask(request)
                currentTask.setAllowRetry(true)
                currentTask.setOnFinishCallbackFun {
                    log("currentTask.onFinish()" + (if (currentTask.isSuccess) "success" else "error=" + currentTask.getError()))
                }
                task.add(currentTask)
            }
            val sourceType = WeatherRepository.getSourceType("#home", "current")
            // A forecast load is added when one was requested, or when nowcasting is wanted and
            // the current source type is anything other than "nowcasting".
            if (forecastRequested || ((includeNowcasting && sourceType != "nowcasting"))) {
                val forecastTask = WeatherTask(WeatherRepository.createRequest("#home", "forecast"))
                forecastTask.setAllowRetry(true)
                forecastTask.setOnFinishCallbackFun {
                    log("forecastTask.onFinish(), " + (if (forecastTask.isSuccess) "success" else "error=" + forecastTask.getError()))
                }
                task.add(forecastTask)
            }
            // Clearing this marks the location as resolved even while the added weather tasks are
            // still running.
            this.pendingLocation = null
        }
        // On error, RetryableTask is told that the attempt ended, and it can then call
        // onRetryRequested.
        if (locationTask.getError() != null) {
            if (locationTask.isSuccess) {
                checkPendingLocationLoaded()
            } else {
                checkPendingLocation()
            }
            checkNotNull(pendingLocation)
            retryableTask.notifyFinished()
        }
    }

    private fun restartTask() {
        val tmp = task
        // A running composite task is cancelled before a fresh one replaces it.
        if (tmp != null && tmp.isRunning()) {
            tmp.cancel()
        }
        val request = createCompositeTask(false)
        this.task = request
        // Unlike download, this path calls finish only on success, so a failed restart keeps the
        // pending location for another retry.
        request.onFinishSignal.listen { if (request.isSuccess) finish() }
        request.start()
    }

    override fun download(location: GeoLocation, ignoreCache: Boolean) {
        log("SimpleLocationInfoDownloader.download(), (" + location.latitude + ", " + location.longitude + ")")
        pendingLocation = location
        val flags = FeatureFlags.getConnectionSignal()
        flags.on(::onConnectionChange)
        // When offline, nothing starts now; onConnectionChange begins the work when the network
        // returns.
        if (!FeatureFlags.isNetworkConnected()) {
            return
        }
        val request = createCompositeTask(ignoreCache)
        task = request
        request.onFinishSignal.listen { finish() }
        request.start()
    }

    override fun hasPendingLocation(): Boolean {
        return pendingLocation != null
    }
}
