package app.tasks

import spine.actor.SpineActor

/**
 * Plays the animation [animationName] once on track 0 of the script's actor and finishes when it
 * completes, or at once when the actor's skeleton is not loaded or has no such animation.
 */
open class PlayAnimationTask(val animationName: String) : ScriptTask() {
    override fun getTypeName() = "PlayAnimation($animationName)"

    private var speed = 1f

    /**
     * How fast the animation plays (1: its own speed) (H13).
     */
    fun setSpeed(value: Float) {
        speed = value
    }

    override fun doStart() {
        val actor = owner.getArenaActor() as SpineActor
        val spineObject = actor.spineObject
        if (!spineObject.isLoaded() || !spineObject.state.hasAnimation(animationName)) {
            finish()
            return
        }
        val entry = actor.playAnimation(0, animationName, listener = { finish() })
        entry.setTimeScale(entry.timeScale * speed)
        val events = eventListener
        if (events != null) {
            entry.setListener { _, type, _, name ->
                if (type == rs.lib.mp.spine.SpineTrackEntry.COMPLETE) finish()
                else if (type == rs.lib.mp.spine.SpineTrackEntry.EVENT) events(name)
            }
        }
    }

    // H12: the animation's events, e.g. a sound cue.
    private var eventListener: ((String) -> Unit)? = null

    /**
     * Tells [listener] the name of each event of the animation while it plays.
     */
    fun onEvent(listener: (String) -> Unit) {
        eventListener = listener
    }

    override fun skip() {
        super.skip()
        finish()
    }
}
