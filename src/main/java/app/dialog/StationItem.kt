package app.dialog

/**
 * The item a dialog is about, known by its id.
 */
class StationItem(val id: String)
