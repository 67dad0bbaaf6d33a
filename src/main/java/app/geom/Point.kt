package app.geom

/**
 * A point of the world's ground: x and depth.
 */
typealias Point = geom.Vector2
