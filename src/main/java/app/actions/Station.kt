package app.actions

/**
 * The places of an arena an actor can be at: its levels ([Level.LevelId] is one).
 */
class Station private constructor() {
    interface Place : ArenaLocations.Id {
        companion object {
            /**
             * No level: the actor stands free of the arena's levels.
             */
            fun none(): Place = Level.LevelId.default()
        }
    }
}
