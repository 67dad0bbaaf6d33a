package math

/**
 * The plane point is [geom.Point]; this name stays for imports not yet pointed there.
 */
typealias Point = geom.Point
