package weather

import platform.Platform

/**
 * The cloud cover a location's weather moves between: [current] as observed, [next] as forecast for
 * the first hour after the observation.
 */
class CloudTransition(private val weather: LocationWeather) {
    val current: CloudMode
        get() = CloudMode(weather.current.clouds.value)

    val next: CloudMode
        get() = CloudMode(nextPoint()?.clouds ?: weather.current.clouds.value)

    /**
     * The first forecast hour after the observation, or null without observation or forecast.
     */
    internal fun nextPoint(): WeatherPoint? {
        val observed = weather.current.record?.current ?: return null
        return weather.forecast.hours.firstOrNull { it.time > observed.time }
    }

    /**
     * How far the time (ms) has gone from the observation to the next hour's clouds: 0 at the
     * observation or when the cover stays the same, 1 at the next hour.
     */
    internal fun progress(timeMs: Long): Float {
        val observed = weather.current.record?.current ?: return 0f
        val next = nextPoint() ?: return 0f
        if (current.modeName() == next.clouds?.let { CloudMode(it).modeName() }) return 0f
        val span = next.time - observed.time
        if (span <= 0L) return 0f
        return ((timeMs - observed.time).toFloat() / span).coerceIn(0f, 1f)
    }

    internal fun progressNow(): Float = progress(Platform.currentTimeMs())
}

/**
 * A cloud cover name ("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast") and the look it
 * stands for.
 */
class CloudMode(val clouds: String) {
    /**
     * "clear" for clear and fair skies, the name itself for the cloudier ones; "clear" when unknown.
     */
    fun modeName(): String = when (clouds) {
        "partlyCloudy", "mostlyCloudy", "overcast" -> clouds
        else -> "clear"
    }
}
