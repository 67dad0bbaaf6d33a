package grandpa

import actions.ActivityResult
import actions.Behavior
import rs.core.MpLogger
import util.WeightedRandom
import village.VillageBehavior
import walking.BehaviorScript
import game.skate.WalkAnimations
import kotlin.random.Random

abstract class TimedSceneBase(id: String) : WalkAnimations(id) {
    private var needsSetup = false

    init {
        setInterruptible(false)
    }

    override fun onActivity(activityId: String): ActivityResult {
        // Every activity request is rejected while this scene runs.
        return ActivityResult.REJECT
    }

    private fun refreshTimer() {
        startTimer()
    }

    fun resetTimer() {
        startTimer()
    }

    protected fun startTimer() {
        val minSpeed = LongRange(1000, 30000)
        // With MpLogger.rd the delay is always 1000. Otherwise it is uniform in 1000..30000, both
        // ends inclusive.
        val timerSpeed = if (MpLogger.rd) LongRange(1000, 1000) else minSpeed
        // Set before pausing, so the next start request runs prepareScene.
        needsSetup = true
        pauseFor(timerSpeed.random(Random))
    }

    protected abstract fun prepareScene()

    protected fun getSubActivities(): WalkAnimations {
        val activities = getSubActivitiesArray()
        for (activity in activities) {
            // Bound first so isReadyToRun and getWeight see the script actor.
            activity.bindActor(getScriptActor())
        }
        val available = activities.filter { it.isReadyToRun() }
        val choices = available.map { Pair(it.getWeight(), it) }
        return WeightedRandom(*choices.toTypedArray()).select()
    }

    protected fun addHelperActor() {
        val uSubBase: Behavior = VillageBehavior()
        uSubBase.setLooping(true)
        startScript(BehaviorScript(uSubBase))
    }

    protected abstract fun getSubActivitiesArray(): Array<WalkAnimations>

    override fun onStartRequest(): Boolean {
        return if (needsSetup) {
                // Cleared before prepareScene, so setup runs once per timer.
                needsSetup = false
                prepareScene()
                true
            } else {
                super.onStartRequest()
            }
    }

    override fun onExit(): Boolean {
        getActor().exited()
        // Every exit re-arms the timer for the next run.
        refreshTimer()
        return true
    }

}
