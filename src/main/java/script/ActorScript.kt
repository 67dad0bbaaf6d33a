package script

/**
 * Names of a scene's state, as its scene marks itself ([actions.ActorSignal.post]).
 */
class ActorScript {
    /**
     * A mark named [name] (e.g. "fishing").
     */
    class Tag(val name: String)
}
