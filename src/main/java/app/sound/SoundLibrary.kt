package app.sound

import sound.Sound
import sound.SoundManager

/**
 * Makes sounds of a sound manager.
 */
object SoundLibrary {
    /**
     * The sound at [path] of [manager], prepared to play.
     */
    fun loadSound(manager: SoundManager, path: String): Sound = manager.getSound(path).also { it.prepare() }
}
