package app.map

import app.actions.LevelSet
import app.location.LocationData

/**
 * The zones along the village road: the backyard behind the house, above (behind) and below (in
 * front of) the road.
 */
class RoadLayout(private val levels: LevelSet) {
    enum class Zone {
        BACKYARD,
        ABOVE_ROAD,
        BELOW_ROAD
    }

    /**
     * A place in a zone: its depth [z].
     */
    class Location(val z: Float)

    /**
     * Where [zone] lies: the depth of its level (the road's for the road zones, a road's width
     * behind or in front of it).
     */
    fun findZone(zone: Zone): Location = when (zone) {
        Zone.BACKYARD -> Location(levelZ(LocationData.LocationType.BACKYARD))
        Zone.ABOVE_ROAD -> Location(levelZ(LocationData.LocationType.ROAD) + ROAD_HALF_WIDTH)
        Zone.BELOW_ROAD -> Location(levelZ(LocationData.LocationType.ROAD) - ROAD_HALF_WIDTH)
    }

    private fun levelZ(id: app.actions.Level.LevelId): Float =
        if (levels.hasLevel(id)) levels.getLevel(id).z else LocationData.LocationType.defaultLength(id)

    companion object {
        private const val ROAD_HALF_WIDTH = 50f
    }
}
