package weather

import location.JsonDownloadTask
import rs.core.json.JsonLoadTask

/**
 * Loads the weather a station observed (or the location's own weather when the request names no
 * station) from the weather server, as {"weather": {...}} for WeatherCache.load. Nothing is
 * cached; a manual request may be retried.
 */
class WeatherLoader(val request: WeatherRequest) : JsonLoadTask(createUrl(request)) {
    init {
        isManual = request.isManual
    }

    companion object {
        private fun createUrl(r: WeatherRequest): String = JsonDownloadTask.serverUrl(
            "/station/weather?" + JsonDownloadTask.query(
                mapOf(
                    "location" to r.locationId,
                    "request" to r.requestId,
                    "provider" to r.providerId,
                    "station" to r.stationId,
                    "source" to r.source,
                )
            )
        )
    }
}
