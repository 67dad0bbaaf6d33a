package actions

import app.actions.Level.LevelId

/**
 * Where an actor is placed.
 */
object Placement {
    object Mode {
        /**
         * The placement an actor starts with: on no level, at the depth it is given.
         */
        fun initial(): LevelId = LevelId.default()
    }
}
