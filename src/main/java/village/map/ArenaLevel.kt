package village.map

import app.actions.Level.LevelId
import app.location.LocationData

/**
 * The levels of the village arena the actors walk on.
 */
object ArenaLevel {
    /**
     * The levels the animals (cat, dog) move between: the bench by the house, the tree by the
     * pond and the backyard.
     */
    object AnimalLevel {
        val BENCH = LevelId("bench")
        val TREE: LevelId = LocationData.Spot.TREE
        val BACKYARD: LevelId = LocationData.LocationType.BACKYARD
    }
}
