package geom

/**
 * A 2D value (x, z) of a scene, as the scenes name it.
 */
typealias UnitValue = Vector2
