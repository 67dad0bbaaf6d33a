package geom

/**
 * A colour as (r, g, b, a), each 0 to 1.
 */
typealias Color = Vector4
