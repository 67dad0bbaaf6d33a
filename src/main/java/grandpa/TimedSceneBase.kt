package grandpa

import app.actions.ActivityResult
import actions.Behavior
import rs.core.MpLogger
import random.WeightedRandom
import village.VillageBehavior
import walking.BehaviorScript
import game.skate.WalkAnimations
import kotlin.random.Random

abstract class TimedSceneBase(id: String) : WalkAnimations(id) {
    private var needsSetup = false

    init {
        setInterruptible(false)
        autoFinish = false
    }

    override fun onThinkIdle() {
        // The steps ran out with no timer pending: the loop decides what comes next.
        if (!needsSetup) updateScript()
    }

    /**
     * Runs [script] on the actor as the next step.
     */
    protected fun startScript(script: app.actions.ScriptArenaActor) {
        addScript(script)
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

    /**
     * Runs [script] first, as the scene's opening item; [callback] is told when it finishes.
     */
    fun setup(script: app.actions.ScriptArenaActor, callback: app.callbacks.ItemCallback?) {
        if (callback != null) {
            script.onFinishSignal.addOnce { _: Any? -> callback.onItemFinish(script) }
        }
        add(app.tasks.ScriptTask(script))
    }

    /**
     * Runs [actions] after those queued.
     */
    fun attachScripts(vararg actions: app.tasks.ScriptAction) {
        for (action in actions) add(action)
    }

    protected fun pickRandomScript(): WalkAnimations? {
        val activities = getSubActivitiesArray()
        for (activity in activities) {
            // Bound first so isReadyToRun and getWeight see the script actor.
            activity.bindActor(getScriptActor())
        }
        val available = activities.filter { it.isReadyToRun() }
        val choices = available.map { Pair(it.getWeight(), it) }
        // None ready to run: no scene now.
        if (choices.isEmpty()) return null
        return WeightedRandom(*choices.toTypedArray()).select()
    }

    protected fun addHelperActor() {
        val uSubBase: Behavior = VillageBehavior()
        uSubBase.setLooping(true)
        startScript(BehaviorScript(uSubBase))
    }

    protected open fun getSubActivitiesArray(): Array<out WalkAnimations> = getSubActivities()

    /**
     * The scenes of the loop (H12: grandma's wander script lists hers here).
     */
    protected open fun getSubActivities(): Array<out WalkAnimations> = emptyArray()

    /**
     * A scene picked as [pickRandomScript] does; null when none is ready to run. (H12)
     */
    protected fun pickNextScript(): WalkAnimations? {
        val activities = getSubActivitiesArray()
        for (activity in activities) activity.bindActor(getScriptActor())
        if (activities.none { it.isReadyToRun() }) return null
        return pickRandomScript()
    }

    /**
     * Called when the timer has run out with no scene to set up.
     */
    protected open fun updateScript() {
        onUpdate()
        if (commandProcessor.isEmpty()) resetTimer()
    }

    /**
     * Called when the timer has run out with no scene to set up, before the timer is re-armed
     * (H12: grandma's wander script queues her helper here).
     */
    open fun onUpdate() {}

    override fun onStartRequest(): Boolean {
        return if (needsSetup) {
                // Cleared before prepareScene, so setup runs once per timer.
                needsSetup = false
                prepareScene()
                // A pick that queued nothing (a moment played where he stands) waits for the next
                // timer, or the loop would stop here.
                if (commandProcessor.isEmpty()) startTimer()
                true
            } else {
                super.onStartRequest()
            }
    }

    override fun onExit() {
        getActor().exited()
        // Every exit re-arms the timer for the next run.
        refreshTimer()
    }

}
