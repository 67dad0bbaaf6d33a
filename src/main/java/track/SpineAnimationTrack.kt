package track

import app.dog.ScriptBase
import app.tasks.ScriptTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineActor

/**
 * A script step playing the animation [animationName] on track 0 of the script's actor. It
 * finishes when the animation completes, or when another animation takes the track; a looping
 * track ([loop]) only starts its loop and finishes at once. The spine events of the animation
 * go to the [setOnEvent] listener; [setOnStart] is given the track entry when it starts. When the
 * actor's skeleton is not loaded or lacks the animation, the step finishes at once.
 */
open class SpineAnimationTrack(val animationName: String) : ScriptTask() {
    private var onStartListener: ((SpineTrackEntry) -> Unit)? = null
    private var onEventListener: ((String) -> Unit)? = null

    /**
     * Whether the animation loops.
     */
    protected var loop = false

    /**
     * Whether the last frame is held when the animation completes.
     */
    protected var holdLastFrame = false

    /**
     * The entry playing the animation, null before the start.
     */
    protected var entry: SpineTrackEntry? = null
        private set

    override fun getTypeName() = "SpineAnimation($animationName)"

    fun setOnStart(listener: (SpineTrackEntry) -> Unit) {
        onStartListener = listener
    }

    fun setOnEvent(listener: (String) -> Unit) {
        onEventListener = listener
    }

    /**
     * The group the sounds of this track belong to; none by default.
     */
    open fun getSoundGroup(): String? = null

    protected val actor: SpineActor
        get() = owner.getArenaActor() as SpineActor

    protected val spineObject: SpineObject
        get() = actor.spineObject

    override fun doStart() {
        if (!spineObject.isLoaded() || !spineObject.state.hasAnimation(animationName)) {
            finish()
            return
        }
        play()
        if (loop) finish()
    }

    /**
     * Plays the animation on track 0, mixed from the one there as the script tells.
     */
    protected fun play() {
        val current = actor.getTrackAnimNames()[0]
        val mix = (owner as? ScriptBase)?.getMixDuration(current, animationName) ?: 0f
        val e = actor.playAnimation(0, animationName, loop, mixDuration = mix)
        entry = e
        e.setListener { _, type, _, name ->
            if (type == SpineTrackEntry.EVENT) onEventListener?.invoke(name)
        }
        onStartListener?.invoke(e)
        if (!loop) {
            e.runOnComplete { if (!isFinished) onComplete() }
        }
    }

    /**
     * Called when the animation completes; finishes the step.
     */
    protected open fun onComplete() {
        if (holdLastFrame) entry?.stop()
        finish()
    }

    override fun doTick(f: Float) {
        update(f)
        if (!isFinished && actor.getTrackEntries()[0] !== entry) {
            finish()
        }
    }

    /**
     * Advances the actor's tracks by [f] seconds when its skeleton does not play by itself.
     */
    open fun update(f: Float) {
        if (!spineObject.isPlaying) spineObject.update(f)
    }

    /**
     * Advances only the track [trackIndex] by [f] seconds when the skeleton does not play by
     * itself.
     */
    fun advance(trackIndex: Int, f: Float) {
        if (!spineObject.isPlaying) spineObject.state.update(trackIndex, f)
    }

    override fun skip() {
        super.skip()
        // A queued step never started has no script to tell; it only releases what it holds.
        if (isStarted) finish() else dispose()
    }

    override fun finish() {
        if (isFinished) return
        super.finish()
        dispose()
    }

    /**
     * Releases what the track holds: its listener on the track entry.
     */
    open fun dispose() {
        val e = entry ?: return
        if (!holdLastFrame && !loop) e.removeListener()
    }
}
