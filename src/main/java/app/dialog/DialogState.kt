package app.dialog

/**
 * The saved state of a dialog: whether it is shown.
 */
open class DialogState(@JvmField var visible: Boolean)
