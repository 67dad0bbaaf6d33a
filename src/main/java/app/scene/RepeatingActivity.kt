package app.scene

import app.actions.ActivityResult
import app.actions.ScriptArenaActor
import kotlin.random.Random

abstract class RepeatingActivity(id: String = "randomRepeat") : ScriptArenaActor(id) {
    private var repeatCount = 0
    var chanceScale = 1f * 0.5f
    private var chanceDivisor = 0.5f * 2
    /**
     * Lazy, so a subclass can change minRepeats any time before the first isFlowBlocked call.
     */
    protected val repeatLimit by lazy { pickRepeatCount() }
    protected var minRepeats = 1
    private var maxRepeats = 50

    override fun resolveActivity(activityId: String) = ActivityResult.PASS

    override fun isFlowBlocked(): Boolean {
        var r = false
        // The counter also advances on the call that blocks, and finish runs exactly once there.
        if (repeatCount >= repeatLimit) {
            r = true
        }
        repeatCount++
        if (r) {
            finish()
        }
        return r
    }

    protected val remainingRepeats: Int
        get() = repeatLimit - repeatCount

    protected val completedRepeats: Int
        get() = repeatCount

    private fun pickRepeatCount(): Int {
        val minCount = this.minRepeats
        val maxCount = this.maxRepeats
        var count = 1
        while (true) {
            // && binds tighter than ||. From minRepeats on, each step stops with chance 0.5/1.
            // Past maxRepeats 50 it stops at 51, so the 1000 guard needs a higher cap to fire.
            if (count >= minCount && Random.nextFloat() < chanceScale / chanceDivisor || count > maxCount) {
                return count
            }
            count++
            if (count > 1000) {
                throw IllegalStateException("Unexpected count=$count")
            }
        }
    }
}
