package yo.lib.mp.model.ui

import rs.core.event.Signal

/**
 * The state of the dialog that asks how a landscape binds to a geo location: the location and
 * the binding currently selected.
 */
class GeoLandscapeBindingDialogViewModel(val locationId: String) {
    val selectedId = Selection()

    /**
     * The selected binding id; null when none. [onChange] is dispatched with the new value.
     */
    class Selection {
        val onChange = Signal()

        private var value: String? = null

        fun getData(): String? = value

        fun setData(data: String?) {
            if (value == data) return
            value = data
            onChange.dispatch(data)
        }
    }
}
