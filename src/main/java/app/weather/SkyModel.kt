package app.weather

import weather.LocationWeather

/**
 * The sky the landscape draws for a location's weather: how much of it clouds cover, 0 to 1, from
 * the current cloud name.
 */
class SkyModel {
    private var weather: LocationWeather? = null
    private val weatherListener: (Any?) -> Unit = { update() }

    var cloudCover = 0f
        private set

    fun bind(value: LocationWeather?) {
        weather?.onChange?.remove(weatherListener)
        weather = value
        value?.onChange?.add(weatherListener)
        update()
    }

    private fun update() {
        cloudCover = when (weather?.current?.clouds?.value) {
            "fair" -> 0.2f
            "partlyCloudy" -> 0.45f
            "mostlyCloudy" -> 0.75f
            "overcast" -> 1f
            else -> 0f
        }
    }

    fun dispose() {
        bind(null)
    }
}
