package app.preload

import location.Location

/**
 * What a window's screen shows: its location, with the location's weather.
 */
class SettingsModel(val clientItem: String) {
    val dataModel = Location()

    fun getLocation(): Location = dataModel
}
