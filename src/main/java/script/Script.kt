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
    /**
     * The actor running this script, set by [LandscapeActor.runScript].
     */
    var actor: LandscapeActor? = null

    val controller = ActionController()

    /**
     * The actor running this script; throws when there is none.
     */
    open fun getArenaActor(): LandscapeActor = checkNotNull(actor) { "Script has no actor" }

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

    fun add(action: ScriptAction) {
        queue.addLast(action)
        if (isRunning && currentAction == null) next()
    }

    fun start() {
        if (isRunning || isFinished) return
        isRunning = true
        doStart()
        if (isFinished) return
        val action = queue.removeFirstOrNull() ?: return
        currentAction = action
        action.start(this)
    }

    fun tick(seconds: Float) {
        if (!isRunning) return
        doTick(seconds)
        currentAction?.tick(seconds)
    }

    /**
     * Skips the current action and those queued.
     */
    fun skip() {
        for (a in queue) a.skip()
        queue.clear()
        currentAction?.skip()
    }

    fun finish() {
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

    internal fun onActionFinish(action: ScriptAction) {
        if (action !== currentAction) return
        currentAction = null
        if (isRunning) next()
    }

    private fun next() {
        val action = queue.removeFirstOrNull()
        if (action == null) {
            if (autoFinish) finish()
            return
        }
        currentAction = action
        action.start(this)
    }
}
