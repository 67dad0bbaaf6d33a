package rs.lib.mp.pixi

/**
 * The name much of the display tree uses for [Rectangle].
 */
typealias StationItem = Rectangle
