package cardmodel

import rs.core.event.LiveValue

/**
 * How the card's landscape binds to locations: for all locations, or for the location the card
 * was opened for only. [show] tells whether the dialog that picks it is open.
 */
class GeoBindingModel(val title: String, val items: List<Item>, selected: String) {
    class Item(val id: String, val label: String)

    val show = LiveValue(false)
    val selectedId = LiveValue(selected)

    fun findSelectedItem(): Item = items.first { it.id == selectedId.getValue() }

    companion object {
        const val ALL = "all"
        const val LOCATION = "location"
    }
}
