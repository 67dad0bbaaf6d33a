package script

import rs.core.event.Signal

/**
 * Tells when a script's control of its actor is over ([finish], once): the actor may then take
 * other work although the script itself may still run.
 */
class ActionController {
    val onFinishSignal = Signal()

    var isFinished = false
        private set

    fun finish() {
        if (isFinished) return
        isFinished = true
        onFinishSignal.dispatch(this)
    }
}
