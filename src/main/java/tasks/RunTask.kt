package tasks

import app.tasks.ScriptAction
import script.Script as StepScript

/**
 * Runs the step [action] in its script's place, finishing when it finishes.
 */
class RunTask(private val action: ScriptAction) : ScriptAction() {
    override fun doStart() {
        val sub = StepScript()
        sub.actor = script.actor
        sub.onFinishSignal.addOnce { _: Any? -> finish() }
        sub.add(action)
        sub.start()
        runner = sub
    }

    private var runner: StepScript? = null

    override fun doTick(f: Float) {
        runner?.tick(f)
    }
}
