package geom

/**
 * A segment from [start] to [end] in the ground plane (x, z), as the walk borders use it.
 */
class Rect(var start: Vector2, var end: Vector2) {
    fun copy(): Rect = Rect(start, end)

    fun end(): Vector2 = end

    fun vector(): Vector2 = end - start

    /**
     * Moves the end along the segment by [length] (negative: back toward the start).
     */
    fun extend(length: Float) {
        val v = vector()
        val len = v.length()
        if (len == 0f) return
        end = end + v * (length / len)
    }

    /**
     * Shortens (or lengthens) the segment to [t] of its length from its start.
     */
    fun scale(t: Float) {
        end = start + vector() * t
    }

    fun reverse() {
        val s = start
        start = end
        end = s
    }

    /**
     * The fraction of this segment at which it meets the line through [other] (below 0: behind its
     * start, above 1: past its end), or null when they are parallel.
     */
    fun intersect(other: Rect): Float? {
        val d = vector()
        val e = other.vector()
        val denom = d.x * e.y - d.y * e.x
        if (denom == 0f) return null
        val w = other.start - start
        return (w.x * e.y - w.y * e.x) / denom
    }
}
