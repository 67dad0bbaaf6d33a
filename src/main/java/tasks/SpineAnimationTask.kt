package tasks

import app.actions.ArenaActor
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays [animationName] once on track 0 of the scene's actor and finishes when it has played out
 * (at once when the skeleton has no such animation).
 */
open class SpineAnimationTask(private val animationName: String) : ActorTask() {
    private var entry: SpineTrackEntry? = null

    fun getTrackEntry(): SpineTrackEntry? = entry

    override fun getName(): String = animationName

    override fun onStart() {
        entry = scene.animationPlayer.setAnimation(0, animationName, false)
    }

    override fun onUpdate(e: Float) {
        val current = (scene.getArenaActor() as ArenaActor).getTrackEntries()[0]
        if (current == null || current !== entry || current.isComplete) finish()
    }
}
