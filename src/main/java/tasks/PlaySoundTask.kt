package tasks

import app.actions.ArenaActor
import app.tasks.ScriptAction

/**
 * Plays the village sound [path] on the script's actor, then lets it sound for [SOUND_SECONDS]
 * before it finishes; a [speedFactor] of 2 makes that time half as long.
 */
class PlaySoundTask(private val path: String) : ScriptAction() {
    private var speedFactor = 1f
    private var secondsLeft = 0f

    override val name: String
        get() = "PlaySound($path)"

    fun setSpeedFactor(value: Float) {
        speedFactor = value
    }

    override fun doStart() {
        val actor = script.getArenaActor() as ArenaActor
        actor.getSoundPlayer().playVoice(path)
        secondsLeft = SOUND_SECONDS
    }

    override fun doTick(f: Float) {
        secondsLeft -= f * speedFactor
        if (secondsLeft <= 0f) finish()
    }

    override fun skip() {
        super.skip()
        finish()
    }

    companion object {
        const val SOUND_SECONDS = 2f
    }
}
