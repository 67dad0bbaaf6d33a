package weather

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

/**
 * The current weather of one station or location as read from a server's "weather" node: [info]
 * tells when the observation was made and by whom, [current] holds the values, each marked
 * provided or not. [load] replaces everything read before.
 */
class WeatherCache {
    val info = Info()
    val current = Current()

    fun load(o: JsonObject) {
        info.updateTime = JsonUtil.getDouble(o, "updateTime").takeIf { !it.isNaN() }?.toLong() ?: 0L
        info.providerId = JsonUtil.getString(o, "provider")
        info.stationId = JsonUtil.getString(JsonUtil.getObject(o, "station"), "id")
        val c = JsonUtil.getObject(o, "current")
        val temperature = JsonUtil.getFloat(c, "temperature")
        current.temperature.set(temperature, !temperature.isNaN())
        val clouds = JsonUtil.getString(c, "clouds")
        current.clouds.set(clouds ?: "", clouds != null)
        val chance = JsonUtil.getFloat(c, "precipitationChance")
        current.precipitationChance.set(if (chance.isNaN()) 0f else chance, !chance.isNaN())
        val wind = JsonUtil.getFloat(c, "wind")
        current.wind.set(wind, !wind.isNaN())
    }

    /**
     * When the observation was made (0 when unknown), the provider and the station.
     */
    class Info {
        var updateTime = 0L
        var providerId: String? = null
        var stationId: String? = null
    }

    /**
     * Temperature in Celsius, cloud cover name, chance of precipitation 0..1 and wind in m/s.
     */
    class Current {
        val temperature = WeatherValue(Float.NaN)
        val clouds = WeatherValue("")
        val precipitationChance = WeatherValue(0f)
        val wind = WeatherValue(Float.NaN)
    }
}
