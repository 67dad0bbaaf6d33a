package weather

import rs.core.event.Signal
import yo.core.location.LocationKeys
import yo.lib.mp.model.YoModel

/**
 * The weather records loaded so far, one per location and request id. [onChange] tells each new
 * record (a [WeatherRecord]).
 */
object WeatherRepository {
    val onChange = Signal()
    private val records = HashMap<String, WeatherRecord>()

    @JvmStatic
    fun createRequest(locationId: String?, requestId: String): WeatherRequest = WeatherRequest(locationId, requestId)

    /**
     * Where the last record of the request came from, such as "nowcasting"; null before one is
     * loaded.
     */
    @JvmStatic
    fun getSourceType(locationId: String?, requestId: String): String? = find(locationId, requestId)?.sourceType

    /**
     * "#home" becomes the home location's id; null when it has none.
     */
    @JvmStatic
    fun resolveId(locationId: String?): String? {
        if (locationId == null) return null
        return YoModel.locationManager.resolveId(locationId)
    }

    @JvmStatic
    @Synchronized
    fun find(locationId: String?, requestId: String): WeatherRecord? {
        val id = resolveId(locationId) ?: return null
        return records[key(id, requestId)]
    }

    @JvmStatic
    fun put(record: WeatherRecord) {
        synchronized(this) { records[key(record.locationId, record.requestId)] = record }
        onChange.dispatch(record)
    }

    private fun key(locationId: String, requestId: String) = LocationKeys.normalizeId(locationId) + "/" + requestId
}
