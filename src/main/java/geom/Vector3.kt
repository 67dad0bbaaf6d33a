package geom

/**
 * A point in world space, under the name the scenes import.
 */
typealias Vector3 = math.Vector3
