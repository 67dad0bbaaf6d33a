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

    // ---- H12: the repeated steps, queued by onUpdate whenever the steps have run out ----

    init {
        autoFinish = false
    }

    /**
     * Called when the queued steps have run out: queues the next round's steps (none: the
     * activity finishes).
     */
    open fun onUpdate() {
        onTick()
    }

    /**
     * Queues the next round's steps, as [onUpdate] (H13).
     */
    open fun onTick() {}

    /**
     * Called when the activity finishes (also when cancelled) (H13).
     */
    open fun onFinish() {}

    override fun doFinish() {
        onFinish()
    }

    /**
     * Queues a wait of [ms] (H13).
     */
    fun pauseFor(ms: Long) {
        add(app.tasks.DelayAction(ms))
    }

    /**
     * Runs [script] on this activity's actor as the next step; [onDone] is told when it ends
     * (H13).
     */
    fun addActivity(script: script.Script, onDone: (script.Script) -> Unit) {
        script.onFinishSignal.addOnce { _: Any? -> onDone(script) }
        add(app.tasks.ScriptTask(script))
    }

    /**
     * The clock the steps are ticked by: how fast time runs for them (H13).
     */
    fun getClock(): Float = speedFactor

    /**
     * Clears what the activity left: its queued steps (H13).
     */
    fun cleanUp() {
        commandProcessor.clear()
    }

    override fun doTick(seconds: Float) {
        if (isFinished || currentAction != null || commandProcessor.isNotEmpty()) return
        onUpdate()
        if (currentAction == null && commandProcessor.isEmpty()) finish()
    }

    /**
     * Queues the animation [name], played once.
     */
    fun playTransition(name: String) {
        add(app.tasks.PlayAnimationTask(name))
    }

    @JvmName("applyChanceScale")
    fun setChanceScale(value: Float) {
        chanceScale = value
    }

    @JvmName("applyMinRepeats")
    fun setMinRepeats(value: Int) {
        minRepeats = value
    }
}
