package weather

/**
 * One weather request: "current" or "forecast" weather of a location id ("#home" is resolved when
 * the load starts). A load may skip a fresh cached record unless [ignoreCache], wait [delayMs]
 * first, and is [isManual] when the user asked for it.
 */
class WeatherRequest(var locationId: String?, val requestId: String) {
    var ignoreCache = false
    var delayMs = 0L
    var isManual = false

    override fun toString(): String = "WeatherRequest(locationId=$locationId, requestId=$requestId)"
}
