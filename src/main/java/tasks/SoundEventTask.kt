package tasks

import actions.ActorSignal
import app.tasks.AnimationTask
import game.skate.WalkAnimations
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays [animName] once and tells the names of its events ([setEventHandler], e.g. the sounds it
 * cues); when it completes, the scene's listeners ([WalkAnimations.animationController]) are
 * told an event "complete".
 */
class SoundEventTask(private val animName: String) : AnimationTask(animName) {
    private var handler: ((String) -> Unit)? = null

    fun setEventHandler(value: (String) -> Unit) {
        handler = value
    }

    override fun onAnimationEvent(eventId: Int, eventName: String) {
        if (eventId == SpineTrackEntry.EVENT) handler?.invoke(eventName)
        if (eventId == SpineTrackEntry.COMPLETE) {
            (script as? WalkAnimations)?.animationController?.dispatch(ActorSignal.Event(animName, "complete"))
        }
    }
}
