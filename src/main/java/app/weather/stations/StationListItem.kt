package app.weather.stations

import app.geolocation.Station
import location.GeoLocation

/**
 * One row of the station list: the station and the provider its weather comes from, a subtitle,
 * whether it is the selected one and may be removed, where it stands, and once loaded its
 * weather ([snapshot]), how long ago that was observed ([updateText]) and whether that is too old
 * ([isOutdated]).
 */
class StationListItem(val id: String, val name: String, val provider: String, var station: Station?) {
    var subtitle: String? = null
    var isSelected = false
    var isRemovable = true
    var location: GeoLocation? = null
    var updateText: String? = null
    var isOutdated = false

    private var weather: WeatherSnapshot? = null

    /**
     * The weather loaded for the station; null until a load ended.
     */
    val snapshot: WeatherSnapshot?
        get() = weather

    fun setSnapshot(value: WeatherSnapshot?) {
        weather = value
    }

    override fun toString(): String =
        "StationListItem(id=$id, name=$name, provider=$provider, selected=$isSelected, weather=${weather?.info}, updated=$updateText)"
}
