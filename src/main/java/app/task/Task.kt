package app.task

import app.tasks.ScriptTask
import script.Script

/**
 * A step of an animal's script; made with a [Script] it runs that script on the owner's actor and
 * finishes when it does.
 */
open class Task : ScriptTask {
    private var subScript: Script? = null

    constructor() : super()

    constructor(script: Script) : super(script) {
        subScript = script
    }

    /**
     * Whether the step, or the script it runs, was cancelled.
     */
    val isCancelled: Boolean
        get() = isSkipped || subScript?.isCancelled == true

    /**
     * Whether the step ended without its script having finished.
     */
    fun isFailed(): Boolean {
        val sub = subScript ?: return false
        return isFinished && !sub.isFinished
    }
}
