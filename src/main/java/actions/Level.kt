package actions

/**
 * Level settings of the actors' runs.
 */
object Level {
    /**
     * A level an actor's run is bound to; [none] for no level set.
     */
    interface ActorRuntime {
        companion object {
            private val NONE = object : ActorRuntime {}

            fun none(): ActorRuntime = NONE
        }
    }
}
