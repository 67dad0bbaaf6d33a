package landscape

import app.actions.Level.LevelId
import app.location.LocationData
import village.map.ArenaLevel

/**
 * A place of the village where an actor is put, a level of the arena by its id ([getId]).
 */
class LandscapePlace(private val id: LevelId) {
    fun getId(): LevelId = id

    /**
     * The places the scenes name.
     */
    object Ids {
        val ROAD: LevelId = LocationData.LocationType.ROAD

        /**
         * The strip just in front of the road.
         */
        val ABOVE_ROAD = LevelId("above_road")

        val BENCH: LevelId = ArenaLevel.AnimalLevel.BENCH

        val TREE: LevelId = ArenaLevel.AnimalLevel.TREE
    }
}
