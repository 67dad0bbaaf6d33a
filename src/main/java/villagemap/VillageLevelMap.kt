package villagemap

import app.actions.Level
import app.actions.LevelSet

/**
 * The ground levels of the village arena.
 */
class VillageLevelMap(private val levelSet: LevelSet) {
    fun getLevels(): List<Level> = levelSet.getLevels()

    /**
     * The nearest and the farthest levels, where actors come in from the street's edges.
     */
    fun getEdgeLevels(): List<Level> {
        val levels = getLevels()
        if (levels.size <= 2) return levels
        val sorted = levels.sortedBy { it.z }
        return listOf(sorted.first(), sorted.last())
    }
}
