/*
 * Item dialog state wrapping a station item, with factories for visible or hidden instances.
 */
package app.dialog

class ItemDialogState(
    id: Int,
    item: StationItem,
    hidden: Boolean,
    displayed: Boolean
) : ItemState<StationItem>(id, item, hidden, displayed) {

    val itemId: String
        get() = item.id

    companion object {
        /**
         * Builds a shown, not hidden, state; itemId reads the wrapped item's id.
         */
        fun createDisplayed(id: Int, item: StationItem): ItemDialogState =
            ItemDialogState(id, item, false, true).apply { this.displayed = true }

        fun createHidden(id: Int, item: StationItem): ItemDialogState =
            ItemDialogState(id, item, true, false).apply { this.hidden = true }
    }
}
