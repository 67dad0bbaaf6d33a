package app.actions

import app.actions.Level.LevelId
import app.location.LocationData

/**
 * The places of an arena actors go to, such as the road or the backyard. A place is one of the
 * arena's levels, so its id is a level id; [find] gives its data.
 */
class ArenaLocations(private val arena: Arena) {
    /**
     * The id of a place.
     */
    interface Id {
        companion object {
            /**
             * No place.
             */
            fun none(): LevelId = LevelId.default()

            fun getDefault(): LevelId = none()
        }
    }

    /**
     * The place [id]: its length is the depth of the arena's level of that id, or when the arena
     * has no such level the place's usual depth.
     */
    fun getLayout(): LevelSet = arena.levelSet

    fun find(id: Id): LocationData {
        val levelId = id as LevelId
        val length = if (arena.levelSet.hasLevel(levelId)) {
            arena.levelSet.getLevel(levelId).z
        } else {
            LocationData.LocationType.defaultLength(levelId)
        }
        return LocationData(levelId, length)
    }
}
