package action

import app.tasks.ScriptAction

/**
 * A step of a scene: [enter] (or [onStart]) when it starts, [onUpdate] (or an overridden [tick])
 * each frame with the seconds passed, until [finish]; [getActionName] names it.
 */
abstract class Action : ScriptAction() {
    open fun getActionName(): String = javaClass.simpleName

    override val name: String
        get() = getActionName()

    open fun enter() {}

    override fun doStart() {
        enter()
    }

    /**
     * Finishes the step when [condition] holds.
     */
    fun waitUntil(dt: Float, condition: () -> Boolean) {
        finishWhen(dt, condition)
    }

    override fun skip() {
        super.skip()
        if (isStarted) finish()
    }
}
