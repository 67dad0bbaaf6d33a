/*
 * Makes geom.Vector2 importable from this package under its own name.
 */
package math

typealias Vector2 = geom.Vector2
