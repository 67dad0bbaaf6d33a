/*
 * Dialog state that also carries the id of a landscape.
 */
package app.dialog

class LandscapeDialogState(
    visible: Boolean,
    @JvmField val landscapeId: String
) : DialogState(visible)
