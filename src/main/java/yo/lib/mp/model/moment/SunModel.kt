package yo.lib.mp.model.moment

import app.geolocation.LocationInfoCache
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * The sun over the shown location at the moment's time. Without known coordinates the sun is taken
 * at latitude and longitude 0.
 */
class SunModel(private val model: MomentModel) {
    /**
     * Where the sun stands now.
     */
    val position: SunPosition
        get() = currentState().position

    fun currentState(): SunState {
        val server = model.location.resolvedId?.let { LocationInfoCache.findInfo(it) }?.server
        val lat = server?.latitude?.takeUnless { it.isNaN() } ?: 0.0
        val lon = server?.longitude?.takeUnless { it.isNaN() } ?: 0.0
        return SunState(SunPosition(elevation(model.moment.timestamp(), lat, lon)))
    }

    companion object {
        private const val RAD = PI / 180.0

        /**
         * The sun's elevation above the horizon in degrees at the UTC time (ms) and place, from its
         * mean orbit (accurate to about a degree).
         */
        fun elevation(timeMs: Long, latitude: Double, longitude: Double): Double {
            val d = timeMs / 86400000.0 + 2440587.5 - 2451545.0
            val g = (357.529 + 0.98560028 * d) * RAD
            val q = 280.459 + 0.98564736 * d
            val l = (q + 1.915 * sin(g) + 0.020 * sin(2 * g)) * RAD
            val e = (23.439 - 0.00000036 * d) * RAD
            val ra = atan2(cos(e) * sin(l), cos(l)) / RAD
            val decl = asin(sin(e) * sin(l))
            val gmst = 18.697374558 + 24.06570982441908 * d
            val hourAngle = ((gmst * 15.0 + longitude - ra) % 360.0) * RAD
            val lat = latitude * RAD
            return asin(sin(lat) * sin(decl) + cos(lat) * cos(decl) * cos(hourAngle)) / RAD
        }
    }
}

/**
 * Where the sun is at one time.
 */
class SunState(val position: SunPosition)

/**
 * The sun's elevation above the horizon in degrees; negative below it.
 */
class SunPosition(val elevation: Double)
