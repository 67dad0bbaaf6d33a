package app.tasks

import app.actions.ArenaActor

/**
 * A script step that plays an animation on its actor ([onStart]) and is ticked with the elapsed
 * seconds ([onTick]); [advanceAnimation] finishes it once the track has played out. [onFinish]
 * is called when it finishes.
 */
abstract class SpineAnimationAction : ScriptAction() {
    /**
     * The actor of the script running this step.
     */
    val target: ArenaActor
        get() = script.getArenaActor() as ArenaActor

    override fun doTick(f: Float) {
        onTick(f)
    }

    protected open fun onTick(f: Float) {}

    /**
     * Finishes the step when the animation on [track] has completed (or the track is empty).
     */
    fun advanceAnimation(track: Int, f: Float) {
        val entry = target.getTrackEntries()[track]
        if (entry == null || entry.isComplete) finish()
    }

    override fun finish() {
        if (isFinished) return
        super.finish()
        onFinish()
    }

    protected open fun onFinish() {}

    override fun skip() {
        super.skip()
        finish()
    }
}
