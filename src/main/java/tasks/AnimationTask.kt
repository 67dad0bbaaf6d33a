package tasks

import app.tasks.ScriptAction
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineActor

/**
 * Plays the animation [animName] once on track 0 of the script's actor ([applyAnimation]) and
 * finishes when it completes, or at once when the actor's skeleton has no such animation. The
 * animation's events go to the [onEvent] listener, and [onUpdate]'s listener is called on each
 * tick while it plays.
 */
open class AnimationTask(private val animName: String) : ScriptAction() {
    private var eventListener: ((String) -> Unit)? = null
    private var updateListener: (() -> Unit)? = null

    override val name: String
        get() = "Animation($animName)"

    /**
     * The animation the task plays.
     */
    fun getAnimationName(): String = animName

    /**
     * The actor of the script running this task.
     */
    protected val actor: SpineActor
        get() = script.getArenaActor() as SpineActor

    /**
     * Tells [listener] the name of each event of the animation.
     */
    fun onEvent(listener: (String) -> Unit) {
        eventListener = listener
    }

    /**
     * Calls [listener] on each tick while the animation plays.
     */
    fun onUpdate(listener: () -> Unit) {
        updateListener = listener
    }

    override fun doStart() {
        val spineObject = actor.spineObject
        if (!spineObject.isLoaded() || !spineObject.state.hasAnimation(animName)) {
            finish()
            return
        }
        applyAnimation()
    }

    /**
     * Starts the animation on the actor's track 0.
     */
    open fun applyAnimation() {
        val entry = actor.setAnimation(0, animName, false)
        entry.setListener { _, type, _, eventName ->
            if (type == SpineTrackEntry.EVENT) eventListener?.invoke(eventName)
            if (type == SpineTrackEntry.COMPLETE) finish()
        }
    }

    override fun doTick(f: Float) {
        updateListener?.invoke()
    }

    override fun skip() {
        super.skip()
        finish()
    }
}
