package weather

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Turns a weather into the short text a list shows for it.
 */
object WeatherMapper {
    /**
     * The temperature in whole degrees, Celsius or [fahrenheit], and the cloud cover in words, such
     * as "+12°C, partly cloudy"; either part is left out when not provided, and null is returned
     * when neither is.
     */
    fun map(weather: WeatherCache, fahrenheit: Boolean): String? {
        val c = weather.current
        val parts = ArrayList<String>()
        if (c.temperature.isProvided()) {
            val t = if (fahrenheit) c.temperature.value * 9f / 5f + 32f else c.temperature.value
            val degrees = t.roundToInt()
            parts.add((if (degrees > 0) "+" else "") + degrees + if (fahrenheit) "°F" else "°C")
        }
        if (c.clouds.isProvided() && c.clouds.value.isNotEmpty()) parts.add(words(c.clouds.value))
        return if (parts.isEmpty()) null else parts.joinToString(", ")
    }

    /**
     * "partlyCloudy" -> "partly cloudy".
     */
    private fun words(name: String): String =
        name.replace(Regex("([a-z])([A-Z])"), "$1 $2").lowercase(Locale.US)
}
