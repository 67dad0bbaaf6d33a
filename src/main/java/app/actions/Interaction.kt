package app.actions

/**
 * Two actors doing something together, from [side] (LEFT, RIGHT or BOTH of them act). It lasts
 * until it finishes or is cancelled.
 */
open class Interaction(val side: Side) {
    enum class Side {
        LEFT,
        RIGHT,
        BOTH
    }

    var isFinished = false
        private set

    var isCancelled = false
        private set

    fun finish() {
        if (isFinished) return
        isFinished = true
        onFinish()
    }

    fun cancel() {
        if (isFinished) return
        isCancelled = true
        finish()
    }

    protected open fun onFinish() {}
}
