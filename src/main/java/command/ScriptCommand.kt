package command

import app.tasks.ScriptTask

/**
 * A step of a script; a blocking one marks the point from which the script's commands may not be
 * cut short by a request from outside.
 */
open class ScriptCommand : ScriptTask() {
    var isBlocking = false

    override fun getTypeName() = "ScriptCommand"

    override fun doStart() {
        finish()
    }

    override fun skip() {
        super.skip()
        finish()
    }

    /**
     * Makes the common steps.
     */
    class Factory {
        /**
         * Waits [seconds].
         */
        fun delay(seconds: Int): ScriptCommand = DelayCommand(seconds.toFloat())
    }

    private class DelayCommand(private var secondsLeft: Float) : ScriptCommand() {
        override fun doStart() {
            if (secondsLeft <= 0f) finish()
        }

        override fun doTick(f: Float) {
            secondsLeft -= f
            if (secondsLeft <= 0f) finish()
        }
    }

    companion object {
        val factory = Factory()
    }
}
