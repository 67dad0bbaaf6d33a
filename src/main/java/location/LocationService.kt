package location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import platform.Platform
import rs.core.RsError
import rs.core.event.Signal
import rs.core.event.SimpleSignal
import rs.core.log
import rs.core.thread.ThreadController

/**
 * The device location from Android's LocationManager. While [isActive] it reports each fix
 * through [locationChangeSignal] (a [GeoLocation]); failures go to [locationErrorSignal] (an
 * [RsError]), and [locationRetrySignal] fires when a provider is switched on again, so the owner
 * can look again. Signals fire on the thread that created the service.
 */
class LocationService(private val context: Context) {
    val locationChangeSignal = Signal()
    val locationErrorSignal = Signal()
    val locationRetrySignal = SimpleSignal()

    var isActive = false
        private set
    private var released = false
    private val thread: ThreadController = Platform.getThreadController()

    private val manager: LocationManager?
        get() = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: android.location.Location) {
            val fix = GeoLocation.of(location)
            thread.post { if (isActive) onFix(fix) }
        }

        override fun onProviderEnabled(provider: String) {
            thread.post { locationRetrySignal.dispatch() }
        }

        override fun onProviderDisabled(provider: String) {}
    }

    internal fun onFix(fix: GeoLocation) {
        if (!quiet) log("LocationService, fix $fix")
        locationChangeSignal.dispatch(fix)
    }

    internal fun onError(e: RsError) {
        locationErrorSignal.dispatch(e)
    }

    private fun isPermitted(): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * The best enabled provider, or null when location is off or not permitted.
     */
    internal fun findProvider(): String? {
        if (!isPermitted()) return null
        val m = manager ?: return null
        return PROVIDERS.firstOrNull { m.allProviders.contains(it) && m.isProviderEnabled(it) }
    }

    @Suppress("MissingPermission")
    internal fun lastKnown(provider: String): android.location.Location? = manager?.getLastKnownLocation(provider)

    @Suppress("MissingPermission")
    internal fun requestSingle(provider: String, callback: (android.location.Location?) -> Unit) {
        val m = manager ?: return callback(null)
        m.getCurrentLocation(provider, null, { it.run() }) { l -> thread.post { callback(l) } }
    }

    @Suppress("MissingPermission")
    fun startUpdates() {
        check(!released) { "LocationService released" }
        if (isActive) return
        val provider = findProvider()
        if (provider == null) {
            onError(RsError("error", "location unavailable"))
            return
        }
        isActive = true
        manager?.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper())
    }

    fun stopUpdates() {
        if (!isActive) return
        isActive = false
        manager?.removeUpdates(listener)
    }

    /**
     * A one-off lookup, or null when no provider may be used.
     */
    fun createRequest(): LocationRequest? {
        if (released) return null
        val provider = findProvider() ?: return null
        return LocationRequest(this, provider)
    }

    fun pause() = stopUpdates()

    fun stop() = stopUpdates()

    /**
     * Stops updates for good; the service is not used again.
     */
    fun release() {
        stopUpdates()
        released = true
    }

    companion object {
        /**
         * No log line for each fix.
         */
        @JvmField
        var quiet = false

        private const val MIN_TIME_MS = 60000L
        private const val MIN_DISTANCE_M = 100f
        private val PROVIDERS = listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}
