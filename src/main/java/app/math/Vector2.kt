/*
 * Lets app.math code name geom.Vector2 as Vector2 without importing geom.
 */
package app.math

typealias Vector2 = geom.Vector2
