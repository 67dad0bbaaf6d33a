package app.weather.stations

/**
 * The weather a station list row shows: the text ([info], null when unknown) and the icon frame
 * ([status], a WeatherDefaults index).
 */
class WeatherSnapshot {
    var info: String? = null
    var status: Int = 0
}
