package geom

/**
 * A 2D vector, as the scenes name it.
 */
typealias Vec2 = Vector2

/**
 * The vector ([v], [v]).
 */
fun Vec2(v: Float): Vector2 = Vector2(v, v)
