package app.actions

import base.Range
import geom.Vector2

/**
 * A ground line of an arena that actors walk on: its depth [z], optionally varying along x
 * through [points] (world x, z pairs sorted by x), and the x ranges ([zones]) an actor may stand
 * in.
 */
class Level(
    val id: LevelId,
    val z: Float,
    private val points: List<Vector2> = emptyList(),
    private val zones: List<Range> = emptyList()
) {
    /**
     * The depth at world x: interpolated between the nearest [points], held flat beyond the first
     * and last; [z] when there are no points.
     */
    @JvmName("levelId")
    fun getId(): LevelId = id

    fun zAt(x: Float): Float {
        if (points.isEmpty()) return z
        if (x <= points.first().x) return points.first().y
        if (x >= points.last().x) return points.last().y
        for (i in 1 until points.size) {
            val b = points[i]
            if (x <= b.x) {
                val a = points[i - 1]
                val span = b.x - a.x
                return if (span == 0f) b.y else a.y + (b.y - a.y) * (x - a.x) / span
            }
        }
        return points.last().y
    }

    fun findZones(): List<Range> = zones

    /**
     * The x ranges where an actor [width] wide fits whole: each zone at least that wide, narrowed
     * by half the width on both sides, so the range holds the actor's centre.
     */
    fun findFreeZones(width: Float): List<Range> {
        val half = width / 2f
        return zones.filter { it.max - it.min >= width }.map { Range(it.min + half, it.max - half) }
    }

    /**
     * A level's id; [default] (the empty id) means no level.
     */
    data class LevelId(val value: String) : ArenaLocations.Id, village.Village.Place {
        /**
         * The level's name, as [value].
         */
        val id: String
            get() = value

        override fun toString(): String = value

        companion object {
            private val DEFAULT = LevelId("")

            @JvmStatic
            fun default(): LevelId = DEFAULT
        }
    }
}
