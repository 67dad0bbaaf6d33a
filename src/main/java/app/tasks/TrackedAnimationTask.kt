package app.tasks

import sound.Sound

/**
 * Plays [animName] once and its sound effect ([setSoundEffect]) with it.
 */
class TrackedAnimationTask(animName: String) : AnimationTask(animName) {
    private var sound: Sound? = null

    fun setSoundEffect(value: Sound) {
        sound = value
    }

    override fun doStart() {
        super.doStart()
        sound?.play()
    }
}
