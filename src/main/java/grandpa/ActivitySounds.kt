package grandpa

import app.actions.Arena
import sound.Sound

/**
 * The sounds of one of grandpa's activities: each animation event name of it maps to a village
 * sound file, loaded on first play. After [dispose] nothing plays.
 */
open class ActivitySounds(private val arena: Arena, private val paths: Map<String, String>) {
    private val sounds = HashMap<String, Sound>()

    var isDisposed = false
        private set

    fun hasEvent(eventName: String): Boolean = paths.containsKey(eventName)

    /**
     * Plays the sound of [eventName]; false when the activity has none or is disposed.
     */
    fun play(eventName: String, volume: Float = 1f): Boolean {
        if (isDisposed) return false
        val path = paths[eventName] ?: return false
        val sound = sounds.getOrPut(eventName) { arena.soundManager.getSound("village/$path") }
        sound.setVolume(volume)
        sound.play()
        return true
    }

    fun dispose() {
        isDisposed = true
        sounds.clear()
    }
}
