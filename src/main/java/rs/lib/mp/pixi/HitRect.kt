package rs.lib.mp.pixi

/**
 * The area an object takes pointer events in: the same class as [Rectangle].
 */
typealias HitRect = Rectangle
