package map

import actions.Level
import app.actions.Level.LevelId
import app.location.LocationData

/**
 * The levels of the village the actors ride and walk on.
 */
object VillageLevel {
    enum class Id(val levelId: LevelId) : Level.ActorRuntime {
        ROAD(LocationData.LocationType.ROAD),
        BACKYARD(LocationData.LocationType.BACKYARD)
    }
}
