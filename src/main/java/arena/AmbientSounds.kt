package arena

import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Looped background sounds of a scene, by name: "rain" plays "landscape/village/sound/rain" in the
 * village. A sound plays until [stop] or [stopAll].
 */
class AmbientSounds(private val scene: ArenaScene) {
    /**
     * The sound [name], panned by [pan] (-1 left .. 1 right, null for the middle).
     */
    class Request(val name: String, val pan: Float?)

    private val playing = LinkedHashMap<String, Request>()

    fun isPlaying(name: String): Boolean = playing.containsKey(name)

    /**
     * Starts the looped sound of [request]; [fadeMs] is how long it should take to come in, the
     * sound manager starts it at full volume.
     */
    fun play(request: Request, fadeMs: Int) {
        if (isPlaying(request.name)) return
        playing[request.name] = request
        scene.soundManager.playSound(pathOf(request.name), 1f, request.pan ?: 0f, -1)
    }

    fun stop(name: String) {
        if (playing.remove(name) == null) return
        scene.soundManager.stopSound(pathOf(name))
    }

    fun stopAll() {
        for (name in playing.keys.toList()) stop(name)
    }

    /**
     * Forgets the sounds without stopping them.
     */
    fun clear() {
        playing.clear()
    }

    private fun pathOf(name: String): String =
        "landscape/" + NativeLandscapeIds.findShortId(scene.arenaInfo.id) + "/sound/" + name
}
