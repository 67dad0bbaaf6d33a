package geom

/**
 * A world position: x and z.
 */
typealias Position2D = Vector2
