package location

import rs.core.RsError
import rs.core.task.Task

/**
 * One device location lookup: a recent last known fix (under two minutes old) when there is one,
 * else the provider's current fix. The fix goes out through the service's location signal; no fix
 * is an error there and here.
 */
class LocationRequest(private val service: LocationService, private val provider: String) : Task() {
    var location: GeoLocation? = null
        private set

    override fun doStart() {
        val last = service.lastKnown(provider)
        if (last != null && System.currentTimeMillis() - last.time < MAX_AGE_MS) {
            deliver(last)
            return
        }
        service.requestSingle(provider) { deliver(it) }
    }

    private fun deliver(l: android.location.Location?) {
        if (isFinished) return
        if (l == null) {
            val e = RsError("error", "no location from $provider")
            service.onError(e)
            errorFinish(e)
            return
        }
        val fix = GeoLocation.of(l)
        location = fix
        service.onFix(fix)
        done()
    }

    private companion object {
        const val MAX_AGE_MS = 120000L
    }
}
