package menu

/**
 * The location menu of the HUD: which location it marks as selected. [reset] clears the mark while
 * a location change is under way; [selectLocation] marks the new one.
 */
class MenuController {
    var selectedLocationId: String? = null
        private set

    fun reset() {
        selectedLocationId = null
    }

    fun selectLocation(locationId: String) {
        selectedLocationId = locationId
    }
}
