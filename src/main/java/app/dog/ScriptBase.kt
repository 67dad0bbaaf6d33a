package app.dog

import app.actions.ArenaActor
import app.actions.ArenaLocations
import app.actions.ArenaSoundPlayer
import app.landscape.tasks.Landscape
import app.tasks.CallbackTask
import app.tasks.DelayAction
import app.tasks.ScriptAction
import app.tasks.ScriptTask
import app.village.moroz.GiftContainer
import app.village.moroz.giftController
import context.LandscapeContext
import posture.Posture
import script.ActivityResult
import script.EventBus
import script.Script
import spine.actor.SpineActor
import track.SpineAnimationTrack
import village.AnimalScript
import village.VillageArena
import kotlin.random.Random

/**
 * A script of the dog ("ScriptDog"). It queues steps (tracks, animations, callbacks, waits, child
 * scripts) that run one after another. [onStart] queues the first ones; whenever nothing is left
 * to run, [onIdle] is asked for more (by default the dog wanders about), unless
 * [finishWhenIdle] was called: then the script finishes there. [onFinish] is called when it ends.
 */
open class ScriptBase(name: String = "dog_script") : AnimalScript(name) {
    private var finishOnIdle = false
    private var cancelable = true
    private var manualPosition = false
    private val motion = Motion()
    private var priority = 0
    private var interaction: Script? = null
    private var idleSeconds = 0f
    private var started = false

    init {
        autoFinish = false
    }

    /**
     * How the actor's motion goes on while the script runs.
     */
    class Motion {
        var inertia = SpineActor.InertiaMode.INERTIA
            private set

        fun setInertia(mode: SpineActor.InertiaMode) {
            inertia = mode
        }
    }

    /**
     * Called when the script starts; queues its first steps.
     */
    override fun onStart() {}

    /**
     * Called when the script ends, finished or cancelled.
     */
    open fun onFinish() {}

    /**
     * Called whenever nothing is left to run; by default the dog wanders (a walk or one of its
     * own animations).
     */
    open fun onIdle() {
        super.onThinkIdle()
    }

    /**
     * Called when a child script ([addScript]) finishes.
     */
    open fun onChildFinished() {}

    /**
     * Called when the script starts playing, after [onStart].
     */
    open fun onPlay() {}

    /**
     * Called when the script stops playing, before [onFinish].
     */
    open fun onPause() {}

    /**
     * Called when a script that can't be cancelled is skipped; true when it handled the skip.
     */
    open fun onSkip(): Boolean = false

    /**
     * The script's answer to the activity [activityId] asked of the dog.
     */
    open fun onActivityRequest(activityId: String): ActivityResult = findActivity(activityId)

    override fun resolveActivity(activityId: String): ActivityResult = onActivityRequest(activityId)

    /**
     * Seconds the animation [next] is mixed in from [cur] on track 0; 0 switches at once.
     */
    open fun getMixDuration(cur: String, next: String): Float = DEFAULT_MIX

    override fun doAttach() {
        started = true
        idleSeconds = 0f
        val actor = getArenaActor()
        if (motion.inertia == SpineActor.InertiaMode.NO_INERTIA) {
            actor.setAcceleration(0f)
            actor.vx = 0f
        }
        if (!manualPosition) {
            actor.snapToGround()
        }
        onStart()
        onPlay()
    }

    override fun doDispose() {
        if (!started) return
        onPause()
        onFinish()
    }

    override fun doTick(seconds: Float) {
        idleSeconds += seconds
        super.doTick(seconds)
    }

    override fun onThinkIdle() {
        if (finishOnIdle) {
            finish()
            return
        }
        onIdle()
    }

    /**
     * Makes the script finish once all its queued steps have run.
     */
    fun finishWhenIdle() {
        finishOnIdle = true
        autoFinish = true
    }

    fun addTrack(track: ScriptAction) {
        add(track)
    }

    /**
     * Queues [callback], called with this script when the steps before it are done.
     */
    fun addCallback(callback: (ScriptBase) -> Unit) {
        add(CallbackTask { callback(this) })
    }

    /**
     * Queues the animation [name], played once on track 0.
     */
    fun playAnimation(name: String) {
        add(SpineAnimationTrack(name))
    }

    /**
     * Queues the animation [name], played once; its last frame stays shown.
     */
    fun playFinalAnimation(name: String) {
        add(FinalAnimationTrack(name))
    }

    /**
     * Queues the script [script], run on the dog as a step of this one.
     */
    fun addScript(script: Script) {
        add(ChildScriptTask(script))
    }

    /**
     * Queues a wait of [ms] milliseconds.
     */
    fun addWait(ms: Long) {
        add(DelayAction(ms))
    }

    /**
     * Queues the dog's change to [posture], step by step.
     */
    fun setPosture(posture: Posture) {
        add(DogChangePose(posture))
    }

    fun setCancelable(value: Boolean) {
        cancelable = value
    }

    fun isCancelable(): Boolean = cancelable

    /**
     * Skips the script: it is cancelled, unless it can't be and [onSkip] handles the skip.
     */
    fun skipScript() {
        if (!cancelable && onSkip()) return
        cancel()
    }

    /**
     * With manual position the script places the dog itself: it is not put on the ground at the
     * start.
     */
    fun setManualPosition(value: Boolean) {
        manualPosition = value
    }

    fun getMotion(): Motion = motion

    /**
     * Stops the dog where it is, on the ground.
     */
    fun resetPosition() {
        val actor = getArenaActor()
        actor.vx = 0f
        actor.worldY = 0f
    }

    /**
     * Draws the dog in the render layer [layer].
     */
    fun setLayer(layer: Int) {
        getArenaActor().renderLayer = layer
    }

    /**
     * The places of the dog's arena.
     */
    fun getLocation(): ArenaLocations = ArenaLocations(actorRuntime)

    fun getDog(): DogActor = getArenaActor() as DogActor

    fun getSoundController(): ArenaSoundPlayer = getArenaActor().getSoundPlayer()

    /**
     * The events shared by the scripts of the dog's arena.
     */
    fun getEventBus(): EventBus = EventBus.of(actorRuntime)

    /**
     * The village's gift layer, where gifts lie about.
     */
    fun getYard(): GiftContainer = (actorRuntime as VillageArena).giftController

    /**
     * Seconds the script has run since it started or its last child script finished.
     */
    fun getIdleSeconds(): Float = idleSeconds

    fun getRandom(): Random = Random

    fun setPriority(value: Int) {
        priority = value
    }

    override fun setPriority(value: UInt) {
        priority = value.toInt()
    }

    /**
     * The code the script sends with its requests: its priority flags.
     */
    fun getCode(): Int = priority

    /**
     * Runs [script] as the dog's interaction, a step of this script; [getInteraction] gives it
     * until it finishes.
     */
    fun setInteraction(script: Script?) {
        interaction = script
        if (script != null) addScript(script)
    }

    fun getInteraction(): Script? = interaction

    fun getLandscape(): Landscape = getArenaActor().landscape

    /**
     * The weather and season the dog is in.
     */
    fun getWeather(): LandscapeContext = getArenaActor().context

    private fun childFinished(child: Script) {
        if (interaction === child) interaction = null
        idleSeconds = 0f
        onChildFinished()
    }

    /**
     * Runs [child] on the script's actor and finishes with it.
     */
    private inner class ChildScriptTask(private val child: Script) : ScriptTask(child) {
        override fun getTypeName() = "ChildScript"

        override fun finish() {
            if (isFinished) return
            super.finish()
            childFinished(child)
        }

        override fun skip() {
            super.skip()
            child.cancel()
        }
    }

    private class FinalAnimationTrack(name: String) : SpineAnimationTrack(name) {
        init {
            holdLastFrame = true
        }
    }

    companion object {
        const val DEFAULT_MIX = 0.2f
    }
}

// Callers name these as get-functions, which Kotlin properties of the same names don't provide.

internal fun ScriptBase.getActor(): ArenaActor = getArenaActor()

internal fun app.actions.ScriptArenaActor.getSpineActor(): SpineActor = spineActor

internal fun app.actions.ScriptArenaActor.getView(): app.landscape.tasks.LandscapeController = view

internal fun ScriptAction.getScript(): Script = script
