package rs.lib.mp.pixi

/**
 * The display tree's rectangle is [StationItem]; these are the names callers use for it.
 */
typealias Rectangle = StationItem

typealias Rect = StationItem
