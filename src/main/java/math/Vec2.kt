/*
 * Gives the plane vector geom.Vector2 the shorter name Vec2 here.
 */
package math

typealias Vec2 = geom.Vector2
