package arena

/**
 * Plays scripted scenes of an arena in place of touches: a shot (a scene set up for a snapshot)
 * or a track (a scene that plays on), through the arena's [SceneRouter]: a shot as "shot/id", every
 * track as "track", which reads [currentTrack].
 */
class TouchController(private val router: SceneRouter) {
    var currentShot: String? = null
        private set

    var currentTrack: String? = null
        private set

    /**
     * The callback of the shot being played, for the shot's scene to run once it has set the shot up.
     */
    var shotCallback: () -> Unit = {}
        private set

    /**
     * Sets up the shot [shotId]; its scene runs [callback] when the shot is ready. When there is no
     * such shot, the callback runs at once, so the snapshot is taken anyway.
     */
    fun playShot(shotId: String, callback: () -> Unit) {
        currentShot = shotId
        shotCallback = callback
        if (!router.route("shot/$shotId")) callback()
    }

    fun playTrack(trackId: String) {
        currentTrack = trackId
        router.route("track")
    }

    fun reset() {
        currentShot = null
        currentTrack = null
    }
}
