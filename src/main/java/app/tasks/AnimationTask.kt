package app.tasks

import app.actions.ArenaActor
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays the animation [animName] once on track 0 of the script's actor, passes the animation's
 * events to [onAnimationEvent] (type, as SpineTrackEntry.EVENT, and name) and finishes when it
 * completes, or at once when the actor's skeleton has no such animation.
 */
open class AnimationTask(private val animName: String) : ScriptAction() {
    /**
     * The actor of the script running this task.
     */
    val owner: ArenaActor
        get() = script.getArenaActor() as ArenaActor

    override val name: String
        get() = getAnimationName()

    open fun getAnimationName(): String = animName

    override fun doStart() {
        val actor = owner
        if (!actor.spineObject.state.hasAnimation(animName)) {
            finish()
            return
        }
        val entry = actor.setAnimation(0, animName, false)
        onTrackStart?.invoke(entry)
        entry.setListener { _, type, _, eventName ->
            if (type == SpineTrackEntry.EVENT) onCue?.invoke(eventName)
            onAnimationEvent(type, eventName)
            if (type == SpineTrackEntry.COMPLETE) finish()
        }
    }

    private var onTrackStart: ((SpineTrackEntry) -> Unit)? = null
    private var onCue: ((String) -> Unit)? = null

    /**
     * Told the animation's track entry when it starts (e.g. to start it later in) (H13).
     */
    fun setOnTrackStart(callback: (SpineTrackEntry) -> Unit) {
        onTrackStart = callback
    }

    /**
     * Told the names of the animation's cues (its events) (H13).
     */
    fun setOnCue(callback: (String) -> Unit) {
        onCue = callback
    }

    /**
     * Called for each event of the playing animation.
     */
    open fun onAnimationEvent(eventId: Int, eventName: String) {}

    override fun skip() {
        super.skip()
        finish()
    }
}
