package app.dialog

/**
 * The saved state of a dialog about one item: the dialog's id, the item, and whether the item is
 * hidden or displayed.
 */
open class ItemState<T>(
    @JvmField val id: Int,
    @JvmField val item: T,
    @JvmField var hidden: Boolean,
    @JvmField var displayed: Boolean
)
