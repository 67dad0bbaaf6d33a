package app.dialog

/**
 * The saved state of an entry shown with a title.
 */
open class TitledState(@JvmField val id: Int, @JvmField val title: String)
