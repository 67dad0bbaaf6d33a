package arena

/**
 * Plays scripted scenes of an arena in place of touches: a shot (a scene set up for a snapshot)
 * or a track (a scene that plays on), both by id through the arena's [SceneRouter] as "shot/id"
 * and "track/id".
 */
class TouchController(private val router: SceneRouter) {
    var currentShot: String? = null
        private set

    var currentTrack: String? = null
        private set

    /**
     * Sets up the shot [shotId], then runs [callback]; the callback runs also when there is no
     * such shot, so the snapshot is taken anyway.
     */
    fun playShot(shotId: String, callback: () -> Unit) {
        currentShot = shotId
        router.route("shot/$shotId")
        callback()
    }

    fun playTrack(trackId: String) {
        currentTrack = trackId
        router.route("track/$trackId")
    }

    fun reset() {
        currentShot = null
        currentTrack = null
    }
}
