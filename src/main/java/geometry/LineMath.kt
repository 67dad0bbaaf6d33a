package geometry

import geom.Rect
import geom.Vector2

/**
 * Sides of lines in the ground plane.
 */
object LineMath {
    /**
     * Whether [point] lies beyond the line through [border], on the left of its way from start to
     * end (the outer side of a border drawn with its inside on the right).
     */
    fun isBeyond(border: Rect, point: Vector2): Boolean {
        val d = border.vector()
        val cross = d.x * (point.y - border.start.y) - d.y * (point.x - border.start.x)
        return cross > 0f
    }
}
