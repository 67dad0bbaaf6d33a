/*
 * Counts the given seconds down each tick, scaled by the script's speed factor, and finishes once
 * none are left (at start already for zero or negative seconds).
 */
package behavior

import app.tasks.ScriptAction

/**
 * Waits [seconds].
 */
class DelayTask(private val seconds: Int) : ScriptAction() {
    private var left = 0f

    override fun doStart() {
        left = seconds.toFloat()
        if (left <= 0f) finish()
    }

    override fun doTick(f: Float) {
        left -= f * script.speedFactor
        if (left <= 0f) finish()
    }
}
