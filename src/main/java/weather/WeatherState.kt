package weather

/**
 * The weather state of a location.
 */
typealias WeatherState = LocationWeather
