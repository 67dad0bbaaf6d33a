package app.actions

/**
 * Events of an actor's scene (its animations' cues), told to [Listener]s registered on the
 * scene's animation controller (H13).
 */
object ActorEvents {
    /**
     * The cue [name] of the animation [animation].
     */
    class Event(val animation: String, val name: String)

    interface Listener {
        fun onEvent(event: Any?)
    }
}
