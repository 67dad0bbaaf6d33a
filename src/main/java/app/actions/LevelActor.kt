package app.actions

/**
 * Level ids every arena actor knows.
 */
object LevelActor {
    object ActorLevel {
        /**
         * No level chosen yet.
         */
        val UNDEFINED: Level.LevelId = Level.LevelId.default()
    }
}
