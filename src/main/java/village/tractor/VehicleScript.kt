package village.tractor

import app.actions.ArenaActor
import app.actions.ScriptArenaActor
import app.actions.ScriptHelper
import app.tasks.Command
import app.tasks.ScriptAction
import rs.lib.mp.pixi.DisplayObjectContainer
import view.ViewContext

/**
 * A script driving a vehicle through the arena. Its life comes as hooks: [onActivate] then
 * [onInitialize] when it starts, [onUpdate] with the elapsed ms on each tick (after
 * [onVisibilityChanged] when the actor was shown or hidden), [onThinkIdle] on a tick with no step
 * running, [onCommandQueued] for each step given to [runScript], and [onDispose] when it finishes.
 */
open class VehicleScript(id: String) : ScriptArenaActor(id) {
    private val flags = HashSet<Int>()
    private val animationController = ScriptHelper.TaskSet()
    private var elapsedMs = 0L
    private var elapsedRemainder = 0f
    private var lastVisible = false

    protected open fun onActivate() {}

    protected open fun onInitialize() {}

    protected open fun onUpdate(l: Long) {}

    protected open fun onVisibilityChanged(z: Boolean) {}

    protected open fun onThinkIdle() {}

    protected open fun onCommandQueued(v: Command) {}

    protected open fun onDispose() {}

    /**
     * Queues the step [action] after those queued.
     */
    fun runScript(action: ScriptAction) {
        add(action)
        onCommandQueued(action)
    }

    fun getViewContext(): ViewContext = getArenaActor().viewContext

    /**
     * The container the vehicle and its trailers are shown in.
     */
    fun getStageContainer(): DisplayObjectContainer = getArenaActor().getArena().getContainer()

    /**
     * The named tasks the script holds.
     */
    fun getAnimationController(): ScriptHelper.TaskSet = animationController

    /**
     * Ms since the script started, by its ticks.
     */
    fun getElapsedTime(): Long = elapsedMs

    fun setFlag(flag: Int, value: Boolean = true) {
        if (value) flags.add(flag) else flags.remove(flag)
    }

    fun hasFlag(flag: Int): Boolean = flag in flags

    /**
     * The scene the arena shows: its season.
     */
    fun getSceneName(): String = getArenaActor().context.season

    /**
     * The way the vehicle heads, by sign: 1 to the right, -1 to the left.
     */
    fun getDepthValue(): Double = getArenaActor().getDirectionSign().toDouble()

    fun isVisible(): Boolean = getArenaActor().isVisible()

    /**
     * Whether the vehicle can be heard: shown and not far off the viewport.
     */
    fun isAudible(): Boolean = getArenaActor().isVisible() && !getArenaActor().isFarOffViewport()

    /**
     * Stops what the actor was playing, so the script's steps start from a still pose.
     */
    fun stopActor() {
        getArenaActor().clearAllTracks()
    }

    override fun doStart() {
        elapsedMs = 0L
        elapsedRemainder = 0f
        lastVisible = isVisible()
        onActivate()
        onInitialize()
    }

    override fun doTick(seconds: Float) {
        val exactMs = seconds * 1000f + elapsedRemainder
        val ms = exactMs.toLong()
        elapsedRemainder = exactMs - ms
        elapsedMs += ms
        val visible = isVisible()
        if (visible != lastVisible) {
            lastVisible = visible
            onVisibilityChanged(visible)
        }
        onUpdate(ms)
        if (currentAction == null && !isFinished) onThinkIdle()
    }

    override fun doFinish() {
        // A trip ended or cancelled leaves the vehicle standing.
        val actor = getArenaActor()
        actor.setMoving(false)
        actor.updateDrive(Float.POSITIVE_INFINITY)
        onDispose()
    }
}
