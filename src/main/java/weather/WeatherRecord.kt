package weather

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import warnings.Alert

/**
 * A weather server answer for one location and request: when it was downloaded and until when it
 * holds, where it comes from ([sourceType], such as "nowcasting"), the weather now or by hour,
 * and the alerts in force.
 */
class WeatherRecord(
    val locationId: String,
    val requestId: String,
    val sourceType: String?,
    val downloadedAt: Long,
    val expiresAt: Long,
    val current: WeatherPoint?,
    val forecast: List<WeatherPoint>,
    val alerts: List<Alert>,
    val providerId: String?,
) {
    fun isExpired(now: Long): Boolean = now >= expiresAt

    companion object {
        fun fromJson(locationId: String, requestId: String, o: JsonObject): WeatherRecord {
            val forecast = (o["forecast"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(WeatherPoint::fromJson) } ?: emptyList()
            val alerts = (o["alerts"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(Alert::fromJson) } ?: emptyList()
            return WeatherRecord(
                locationId,
                requestId,
                JsonUtil.getString(o, "sourceType"),
                JsonUtil.getDouble(o, "downloadedAt").toLong(),
                JsonUtil.getDouble(o, "expiresAt").toLong(),
                JsonUtil.getObject(o, "current")?.let(WeatherPoint::fromJson),
                forecast,
                alerts,
                JsonUtil.getString(o, "provider"),
            )
        }
    }
}

/**
 * The weather at one time: temperature in Celsius, cloud cover name ("clear", "fair",
 * "partlyCloudy", "mostlyCloudy", "overcast"), chance of precipitation 0..1 and wind in m/s.
 */
class WeatherPoint(
    val time: Long,
    val temperature: Float,
    val clouds: String?,
    val precipitationChance: Float,
    val wind: Float,
) {
    companion object {
        fun fromJson(o: JsonObject) = WeatherPoint(
            JsonUtil.getDouble(o, "time").toLong(),
            JsonUtil.getFloat(o, "temperature"),
            JsonUtil.getString(o, "clouds"),
            JsonUtil.getFloat(o, "precipitationChance"),
            JsonUtil.getFloat(o, "wind"),
        )
    }
}
