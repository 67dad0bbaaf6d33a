package village.bird

import app.actions.ArenaActor
import app.actions.ScriptArenaActor
import app.tasks.ScriptAction
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A script that decides what to do whenever it is idle: with no step running, a scheduled think
 * calls [onThinkIdle] (the first one comes on the first tick). The script runs until finished;
 * [onAttach] comes at its start and [onExit] at its end.
 */
open class IdleThinkScript(id: String) : ScriptArenaActor(id) {
    private var idleScheduled = true

    init {
        autoFinish = false
    }

    protected open fun onThinkIdle() {}

    protected open fun onAttach() {}

    protected open fun onExit() {}

    /**
     * Asks for another [onThinkIdle] once the script is idle again.
     */
    fun scheduleIdle() {
        idleScheduled = true
    }

    fun runTask(task: ScriptAction) {
        add(task)
    }

    fun getActor(): ArenaActor = getArenaActor()

    /**
     * The container the actor is shown in.
     */
    fun getStageContainer(): DisplayObjectContainer = getArenaActor().getArena().container

    override fun doStart() {
        onAttach()
        // An actor ticks its script once its skeleton has loaded.
        getArenaActor().loadAsync()
    }

    override fun doTick(seconds: Float) {
        if (currentAction == null && idleScheduled && !isFinished) {
            idleScheduled = false
            onThinkIdle()
        }
    }

    override fun doFinish() {
        onExit()
    }
}
