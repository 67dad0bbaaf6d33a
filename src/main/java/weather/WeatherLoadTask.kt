package weather

import kotlinx.serialization.json.JsonObject
import location.JsonDownloadTask
import rs.core.RsError
import time.TimeUtils

/**
 * Loads the weather of a request from the weather server into WeatherRepository. A record that
 * has not expired is used as it is unless the request ignores the cache; a delayed request waits
 * first. [record] holds the result; [current] is it for a "current" request.
 */
class WeatherLoadTask(val request: WeatherRequest) : JsonDownloadTask() {
    var record: WeatherRecord? = null
        private set

    val current: WeatherRecord?
        get() = record?.takeIf { it.requestId == "current" }

    private var resolvedId: String? = null

    init {
        setAllowRetry(request.isManual)
    }

    override fun doStart() {
        val id = WeatherRepository.resolveId(request.locationId)
        if (id == null) {
            errorFinish(RsError("error", "no location for $request"))
            return
        }
        resolvedId = id
        val cached = WeatherRepository.find(id, request.requestId)
        if (!request.ignoreCache && cached != null && !cached.isExpired(TimeUtils.now())) {
            record = cached
            done()
            return
        }
        if (request.delayMs > 0) {
            threadController.schedule({ if (isRunning) startDownload() }, request.delayMs)
            return
        }
        startDownload()
    }

    override fun createUrl(): String =
        serverUrl("/weather?" + query(mapOf("id" to resolvedId, "request" to request.requestId)))

    override fun onJsonLoaded(json: JsonObject) {
        val r = WeatherRecord.fromJson(checkNotNull(resolvedId), request.requestId, json)
        record = r
        WeatherRepository.put(r)
        done()
    }
}
