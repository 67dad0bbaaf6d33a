package app.geolocation

import app.location.LocationInfo as GeoLocationInfo
import location.GeoLocation
import regions.Region
import rs.core.log
import yo.core.location.LocationKeys
import java.util.Locale

/**
 * The device-location side of the locations: the geo location info (where the device was last
 * found and which location id that gave), the downloader that resolves new fixes, and the monitor
 * that watches the device location. Coordinates are written with the formats below.
 */
class GeoCodec {
    private val geoLocationInfo = GeoLocationInfo()
    private var downloader: LocationInfoDownloader? = null
    private val loader: LocationInfoLoader = SimpleLocationInfoLoader()

    val monitor = GeoLocationMonitor(this)

    fun getCurrentLocationInfo(): GeoLocationInfo = geoLocationInfo

    fun getGeoLocationInfo(): GeoLocationInfo = getCurrentLocationInfo()

    fun getDownloader(): LocationInfoDownloader {
        return downloader ?: SimpleLocationInfoDownloader(LocationKeys.HOME).also { downloader = it }
    }

    /**
     * Resolves the last device fix again, unless a fix is already waiting to be resolved.
     */
    fun reloadLocations() {
        val d = getDownloader()
        if (d.hasPendingLocation()) return
        val info = geoLocationInfo
        if (info.latitude.isNaN() || info.longitude.isNaN()) return
        d.download(GeoLocation(info.latitude, info.longitude, info.altitude, info.accuracy), true)
    }

    fun onLocationServiceChanged() {
        log("GeoCodec.onLocationServiceChanged(), locationId=${geoLocationInfo.locationId}")
    }

    /**
     * The country of a cached location; null when the location is not cached.
     */
    fun getCountryIdOf(locationId: String?): String? = LocationInfoCache.findInfo(locationId)?.countryId

    /**
     * Loads the info of a country the device stayed in, so it is at hand for the visited list.
     */
    fun loadCountry(countryId: String) {
        loader.load(countryId, "geoCountry")
    }

    /**
     * Tells the geo location info's listeners what changed.
     */
    fun apply() {
        geoLocationInfo.dispatchChanges()
    }

    companion object {
        @JvmStatic
        fun formatLatitude(value: Double): String = String.format(Locale.US, "%.6f", value)

        @JvmStatic
        fun formatLongitude(value: Double): String = String.format(Locale.US, "%.6f", value)

        @JvmStatic
        fun formatValue(value: Double): String = String.format(Locale.US, "%.1f", value)

        @JvmStatic
        fun formatValue(value: Float): String = formatValue(value.toDouble())

        /**
         * Whether weather radar covers the region.
         */
        @JvmStatic
        fun isSupported(region: Region): Boolean = region.isRadarSupported
    }
}

/**
 * A location id without its "gn:" prefix; null stays null.
 */
internal fun normalize(locationId: String?): String? = LocationKeys.normalizeIdOrNull(locationId)
