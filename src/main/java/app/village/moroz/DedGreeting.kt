/*
 * Greeting scene for the holiday actor: on start it schedules the named sound after delayMs at
 * volume and plays animName on track 1; doFinish clears that track again.
 */
package app.village.moroz

import app.tasks.AnimTask

class DedGreeting(private val animName: String, private val soundName: String): DedSceneBase("ded_greeting") {
    var delayMs = 0L
    var volume = 1f

    override fun doStart() {
        playGreeting()
        add(
            AnimTask(
                trackIndex = 1,
                animName = animName,
            )
        )
    }

    override fun doFinish() {
        spineActor.clearAnimationTrack(1)
    }

    private fun playGreeting() {
        val sound = ded.arena.soundManager.getSound(soundName)
        actorStates.playSoundLater(delayMs, sound, volume = volume)
    }
}
