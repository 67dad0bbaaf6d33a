package app.tasks

import spine.actor.SpineActor

/**
 * Waits until the animation on track [trackIndex] of the actor has played out.
 */
class WaitTrackTask(private val trackIndex: Int = 0) : ScriptTask() {
    override fun getTypeName() = "WaitTrack"

    override fun doTick(f: Float) {
        val actor = owner.getArenaActor() as SpineActor
        val entry = actor.getTrackEntries()[trackIndex]
        if (entry == null || entry.isComplete()) finish()
    }

    override fun skip() {
        super.skip()
        finish()
    }
}
