package grandpa

import game.skate.WalkAnimations

/**
 * Plays one animation of grandpa once, on track [setTrackId] (0 by default).
 */
class ScriptPlayAnimation(private val animation: String) : GrandpaScript() {
    private var trackId = 0

    fun setTrackId(value: Int) {
        trackId = value
    }

    override fun createTasks() {
        addTask(WalkAnimations.PlayTask(trackId, animation))
    }
}
