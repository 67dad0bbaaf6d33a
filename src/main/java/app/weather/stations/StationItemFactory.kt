package app.weather.stations

import app.geolocation.Station
import kotlinx.serialization.json.JsonObject
import location.JsonDownloadTask
import rs.core.json.JsonUtil

/**
 * Makes the station list's requests and rows: [buildLocationId] is the address of the stations
 * near a place (what JsonLoadTask loads), [fromJson] a row from one of the listed stations.
 */
class StationItemFactory {
    fun buildLocationId(latitude: Double, longitude: Double): String =
        JsonDownloadTask.serverUrl("/stations?" + JsonDownloadTask.query(mapOf("lat" to latitude, "lon" to longitude)))

    /**
     * The provider is "metar" when the entry names none; the station is null when the entry has
     * no id.
     */
    fun fromJson(o: JsonObject): StationListItem {
        val station = Station.fromJson(o)
        val id = JsonUtil.getString(o, "id") ?: ""
        val item = StationListItem(id, station?.name ?: id, JsonUtil.getString(o, "provider") ?: DEFAULT_PROVIDER, station)
        val description = station?.description
        item.subtitle = if (description == null || description == station.name) "" else description
        item.location = station?.location
        return item
    }

    companion object {
        const val DEFAULT_PROVIDER = "metar"

        @JvmField
        val factory = StationItemFactory()
    }
}
