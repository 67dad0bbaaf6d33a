package app.actor

import app.town.TownActor

/**
 * What a [TownActor] does: activated when it starts ([onActivate]), told each tick in ms while
 * active ([onTick]) and deactivated when it stops ([onDeactivate]). It may run one routine, a
 * script of its own, ticked after it, until [stopScript] or the next [startRoutine].
 */
open class ActorScript(val actor: TownActor) {
    var isActive = false
        private set

    private var routine: ActorScript? = null

    fun start() {
        if (isActive) return
        isActive = true
        onActivate()
    }

    fun stop() {
        if (!isActive) return
        stopScript()
        isActive = false
        onDeactivate()
    }

    fun tick(timeDelta: Long) {
        if (!isActive) return
        onTick(timeDelta)
        routine?.tick(timeDelta)
    }

    protected fun startRoutine(value: ActorScript) {
        routine?.stop()
        routine = value
        value.start()
    }

    /**
     * Stops the routine.
     */
    protected fun stopScript() {
        val current = routine ?: return
        routine = null
        current.stop()
    }

    protected open fun onActivate() {}

    protected open fun onDeactivate() {}

    protected open fun onTick(timeDelta: Long) {}
}
