/*
 * Runs timed animations on the thread that created them. Start takes a start time, calls onStart
 * and the listeners, then schedules a step every FRAME_MS; each step turns elapsed time into a
 * 0..1 fraction for onUpdate. A generation counter, bumped by start, cancel and end, makes steps
 * from an earlier run drop out. PropertyAnimator eases from the value read at start to its target.
 */
package animator

import platform.Platform
import rs.core.thread.ThreadController

/**
 * Listens to an animator's start, end and repeat.
 */
interface AnimatorListener {
    fun onAnimationStart(animation: Animator)
    fun onAnimationEnd(animation: Animator)
    fun onAnimationRepeat(animation: Animator)
}

abstract class AnimatorListenerAdapter : AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}

/**
 * Something that runs over time on the thread that created it, a frame every 16 ms.
 */
abstract class Animator {
    protected val thread: ThreadController = Platform.getThreadController()
    private val listeners = ArrayList<AnimatorListener>()
    private var running = false
    /**
     * Each step carries the generation it was scheduled under; a mismatch means that run was
     * cancelled, ended or restarted.
     */
    private var generation = 0

    var duration = 300L
        @JvmName("setDurationInternal") private set

    fun setDuration(value: Long) {
        duration = value
    }

    fun addListener(listener: AnimatorListener) {
        listeners.add(listener)
    }

    fun isRunning(): Boolean = running

    open fun start() {
        // Stops any earlier run, and the new generation drops that run's pending steps.
        cancel()
        running = true
        val gen = ++generation
        val startTime = Platform.currentTimeMs()
        onStart()
        for (l in listeners.toTypedArray()) l.onAnimationStart(this)
        step(gen, startTime)
    }

    private fun step(gen: Int, startTime: Long) {
        thread.schedule({
            if (!running || gen != generation) return@schedule
            // A duration of 0 or less jumps straight to 1; otherwise 150 ms into 300 gives 0.5,
            // clamped to 0..1.
            val fraction = if (duration <= 0) 1f else ((Platform.currentTimeMs() - startTime).toFloat() / duration).coerceIn(0f, 1f)
            onUpdate(fraction)
            // At fraction 1, end applies 1 again and tells the listeners.
            if (fraction >= 1f) end() else step(gen, startTime)
        }, FRAME_MS)
    }

    /**
     * Stops where it is, without the end.
     */
    fun cancel() {
        if (!running) return
        running = false
        generation++
    }

    /**
     * Jumps to the end.
     */
    fun end() {
        // Returns unless running, so listeners hear at most one end per run.
        if (!running) return
        onUpdate(1f)
        running = false
        generation++
        for (l in listeners.toTypedArray()) l.onAnimationEnd(this)
    }

    open fun dispose() {
        cancel()
        listeners.clear()
    }

    protected open fun onStart() {}

    protected abstract fun onUpdate(fraction: Float)

    companion object {
        const val FRAME_MS = 16L
    }
}

/**
 * Moves one float property from its value at the start to the target value, easing out.
 */
class PropertyAnimator(private val getter: () -> Float, private val setter: (Float) -> Unit) : Animator() {
    private var from = 0f
    private var target = 0f

    fun setTargetValue(value: Float) {
        target = value
    }

    override fun onStart() {
        from = getter()
    }

    override fun onUpdate(fraction: Float) {
        // Ease-out: fraction 0.5 gives 1 - 0.25 = 0.75 of the way.
        val eased = 1f - (1f - fraction) * (1f - fraction)
        setter(from + (target - from) * eased)
    }
}
