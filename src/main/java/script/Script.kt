package script

import app.tasks.ScriptAction
import rs.core.event.Signal
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * Plays its actions one after another: each starts when the one before finishes, and is ticked
 * with the elapsed seconds. The script finishes after its last action, when [autoFinish] is set,
 * or when [finish] is called; a script started with no actions runs until [finish] (a subclass
 * then does its work in [doStart] and [doTick]). [controller] tells when the scripted control of
 * the actor is over, which may come before the script itself finishes.
 */
open class Script {
    private var actorRef: LandscapeActor? = null

    /**
     * The actor running this script, set by [LandscapeActor.runScript]; reading it before one is
     * set throws ([actorOrNull] does not). (H13: was nullable; the scenes read it as set.)
     */
    var actor: LandscapeActor
        get() = checkNotNull(actorRef) { "Script has no actor" }
        set(value) {
            actorRef = value
        }

    /**
     * The actor running this script, null while none is set.
     */
    val actorOrNull: LandscapeActor?
        get() = actorRef

    val controller = ActionController()

    /**
     * The actor running this script; throws when there is none.
     */
    open fun getArenaActor(): LandscapeActor = actor

    /**
     * Sets the actor this script is meant for, before it is run.
     */
    @JvmName("applyActor")
    fun setActor(value: LandscapeActor?) {
        actorRef = value
    }

    /**
     * Sets [owner] as the actor this script is meant for, as [setActor] does.
     */
    fun setOwner(owner: LandscapeActor) {
        setActor(owner)
    }

    /**
     * Advances the script one step: starts it when it has not started, else ticks it with no
     * time passed.
     */
    fun runStep() {
        if (!isRunning && !isFinished) start() else tick(0f)
    }

    /**
     * Makes a started or finished script ready to start again: its run state, cancel flag and
     * queued actions are cleared.
     */
    open fun resetState() {
        queue.clear()
        currentAction = null
        isRunning = false
        isFinished = false
        cancelled = false
        endedWhileStarting = false
    }

    /**
     * The actor running this script, as [getArenaActor] gives it.
     */
    val arenaActor: LandscapeActor
        @JvmName("arenaActorValue") get() = getArenaActor()

    /**
     * The actions queued after the current one, in the order they will run; a step may put
     * others in front of it (index 0).
     */
    val commandProcessor: CommandProcessor
        get() = CommandProcessor(this, queue)

    protected open fun doStart() {}

    protected open fun doTick(seconds: Float) {}

    protected open fun doFinish() {}

    @JvmField
    var autoFinish = true

    /**
     * How fast time runs for the actions: 2 makes a delay half as long.
     */
    var speedFactor = 1f

    val onFinishSignal = Signal()

    private val queue = ArrayDeque<ScriptAction>()
    var currentAction: ScriptAction? = null
        private set

    var isRunning = false
        private set
    var isFinished = false
        private set

    /**
     * True while [doStart] runs: an action it adds that ends at once does not end the script
     * before the rest are added; [endedWhileStarting] tells that the script ran out of steps then.
     */
    private var starting = false
    private var endedWhileStarting = false

    fun add(action: ScriptAction) {
        queue.addLast(action)
        if (isRunning && currentAction == null) next()
    }

    /**
     * Queues the script [sub] as a step, run on this script's actor (H13).
     */
    fun add(sub: Script) {
        add(app.tasks.ScriptTask(sub))
    }

    /**
     * Queues the script [sub] as a step, as [add].
     */
    fun addAction(sub: Script) = add(sub)

    /**
     * Queues the walk [sub] as a step, as [add].
     */
    fun addMove(sub: Script) = add(sub)

    /**
     * Queues the script [sub] as a step; [onFinish] is called when it finishes.
     */
    open fun addWithFinish(sub: Script, onFinish: () -> Unit) {
        sub.onFinishSignal.addOnce { _: Any? -> onFinish() }
        add(sub)
    }

    /**
     * How much the script counts against others asking for its actor (0 the least).
     */
    private var priority = 0u

    open fun setPriority(value: UInt) {
        priority = value
    }

    fun start() {
        if (isRunning || isFinished) return
        isRunning = true
        starting = true
        doStart()
        starting = false
        if (isFinished || currentAction != null) return
        val action = queue.removeFirstOrNull() ?: return if (endedWhileStarting) finish() else Unit
        currentAction = action
        action.start(this)
    }

    fun tick(seconds: Float) {
        if (!isRunning) return
        doTick(seconds)
        currentAction?.tick(seconds)
    }

    /**
     * Skips the current action and drops those queued, which never started.
     */
    fun skip() {
        queue.clear()
        currentAction?.skip()
    }

    open fun finish() {
        if (isFinished) return
        isRunning = false
        isFinished = true
        queue.clear()
        currentAction = null
        doFinish()
        onFinishSignal.dispatch(this)
    }

    /**
     * Stops the script where it is: the current action is skipped and those queued dropped. The
     * script finishes (tells [onFinishSignal]) with [isCancelled] set.
     */
    fun cancel() {
        if (isFinished) return
        cancelled = true
        skip()
        finish()
    }

    @JvmField
    protected var cancelled = false

    val isCancelled: Boolean
        get() = cancelled

    /**
     * Same as [isCancelled].
     */
    val isCanceled: Boolean
        get() = cancelled

    internal fun onActionFinish(action: ScriptAction) {
        if (action !== currentAction) return
        currentAction = null
        if (isRunning) next()
    }

    /**
     * Asked before each next action: true stops the script's flow there (the script itself may
     * finish then).
     */
    open fun isFlowBlocked(): Boolean = false

    private fun next() {
        if (isFlowBlocked()) return
        val action = queue.removeFirstOrNull()
        if (action == null) {
            if (autoFinish && starting) endedWhileStarting = true
            else if (autoFinish) finish()
            return
        }
        currentAction = action
        action.start(this)
    }
}
