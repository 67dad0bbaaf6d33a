package weather

/**
 * One weather request: "current" or "forecast" weather of a location id ("#home" is resolved when
 * the load starts). A load may skip a fresh cached record unless [ignoreCache], wait [delayMs]
 * first, and is [isManual] when the user asked for it. A request may name a weather provider and a
 * station.
 */
class WeatherRequest(var locationId: String?, val requestId: String) {
    var ignoreCache = false
    var delayMs = 0L
    var isManual = false

    /**
     * The weather provider asked for; null for the location's own.
     */
    var providerId: String? = null

    /**
     * Who asked, for the server's statistics, such as "stationsList".
     */
    var source: String? = null

    private var station: String? = null

    /**
     * The weather station whose observations are asked for; null for the location's own.
     */
    val stationId: String?
        get() = station

    constructor(locationId: String?, requestId: String, providerId: String?) : this(locationId, requestId) {
        this.providerId = providerId
    }

    fun setStationId(value: String?) {
        station = value
    }

    override fun toString(): String = "WeatherRequest(locationId=$locationId, requestId=$requestId)"
}
