package animation

import animator.Animator
import animator.AnimatorListener

/**
 * Something that runs over time on the thread that created it, driven by an [Animator]. Its
 * listeners hear the start, the end (reached or forced with [end]), and a [cancel], which stops it
 * where it is without the end.
 */
abstract class Animation {
    interface Listener {
        fun onAnimationStart(animator: Animation)
        fun onAnimationEnd(animator: Animation)
        fun onAnimationCancel(animator: Animation)
        fun onAnimationRepeat(animator: Animation)
    }

    private val listeners = ArrayList<Listener>()

    private val driver = object : Animator() {
        override fun onStart() = this@Animation.onStart()

        override fun onUpdate(fraction: Float) = this@Animation.onUpdate(fraction)
    }

    init {
        driver.addListener(object : AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                for (l in listeners.toTypedArray()) l.onAnimationStart(this@Animation)
            }

            override fun onAnimationEnd(animation: Animator) {
                for (l in listeners.toTypedArray()) l.onAnimationEnd(this@Animation)
            }

            override fun onAnimationRepeat(animation: Animator) {
                for (l in listeners.toTypedArray()) l.onAnimationRepeat(this@Animation)
            }
        })
    }

    fun setDuration(value: Long) = driver.setDuration(value)

    fun getDuration(): Long = driver.duration

    fun isRunning(): Boolean = driver.isRunning()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Starts from the beginning; a run in progress is cancelled first.
     */
    fun start() {
        cancel()
        driver.start()
    }

    fun cancel() {
        if (!driver.isRunning()) return
        driver.cancel()
        for (l in listeners.toTypedArray()) l.onAnimationCancel(this)
    }

    /**
     * Jumps to the end.
     */
    fun end() = driver.end()

    protected open fun onStart() {}

    /**
     * Applies the progress, 0 to 1.
     */
    protected abstract fun onUpdate(fraction: Float)
}
