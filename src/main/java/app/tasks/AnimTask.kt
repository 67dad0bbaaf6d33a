package app.tasks

import app.actions.ArenaActor
import sound.Sound

/**
 * Plays the animation [animName] once on track [trackIndex] of the script's actor, with an
 * optional sound at its start, and finishes when the animation completes (at once when the
 * skeleton is not loaded or lacks the animation).
 */
open class AnimTask(
    private val trackIndex: Int = 0,
    private val animName: String
) : ScriptTask() {
    private var sound: Sound? = null
    private var soundVolume = 1f

    fun setSound(value: Sound?) {
        sound = value
    }

    fun setSoundVolume(value: Float) {
        soundVolume = value
    }

    override fun getTypeName() = "Anim($trackIndex, $animName)"

    override fun doStart() {
        val actor = owner.getArenaActor() as ArenaActor
        sound?.let { actor.soundPlayerImpl.playSound(it, volume = soundVolume) }
        val spineObject = actor.spineObject
        if (!spineObject.isLoaded() || !spineObject.state.hasAnimation(animName)) {
            finish()
            return
        }
        actor.playAnimation(trackIndex, animName, listener = { finish() })
    }

    override fun skip() {
        super.skip()
        finish()
    }
}
