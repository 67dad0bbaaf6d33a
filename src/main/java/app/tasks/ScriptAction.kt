package app.tasks

import script.Script

/**
 * A step of a [Script]: it starts, is ticked with the elapsed seconds until it finishes, and may be
 * skipped.
 */
abstract class ScriptAction {
    lateinit var script: Script
        private set

    open val name: String
        get() = javaClass.simpleName

    var isStarted = false
        private set
    var isFinished = false
        private set
    var isSkipped = false
        private set

    fun start(script: Script) {
        this.script = script
        isStarted = true
        onStart()
        if (!isFinished) doStart()
    }

    open fun tick(seconds: Float) {
        if (isStarted && !isFinished) doTick(seconds)
    }

    protected open fun onStart() {}

    open fun doStart() {}

    open fun doTick(f: Float) {
        onUpdate(f)
    }

    /**
     * Called each tick with the seconds passed, unless [doTick] is overridden. (H14)
     */
    protected open fun onUpdate(dt: Float) {}

    /**
     * Finishes the step when [condition] holds. (H14)
     */
    protected fun finishWhen(dt: Float, condition: () -> Boolean) {
        if (!isFinished && condition()) finish()
    }

    open fun finish() {
        if (isFinished) return
        isFinished = true
        // A queued action skipped before it started has no script to tell.
        if (isStarted) script.onActionFinish(this)
    }

    open fun skip() {
        isSkipped = true
    }

    override fun toString(): String = name
}
