package geom

/**
 * A point in 2D: the same class as [Vector2].
 */
typealias Point2 = Vector2
