package app.preload

import location.Location

/**
 * What a window's screen shows: its location, with the location's weather. The screen points it at
 * its renderer's location, the one the window's preload selects.
 */
class SettingsModel(val clientItem: String) {
    lateinit var dataModel: Location

    fun getLocation(): Location = dataModel
}
