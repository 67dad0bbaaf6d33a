package app.tasks

import app.actions.ArenaActor

/**
 * A scene step playing its animation ([playCollect] when it starts) and ticked by [update]; it
 * finishes when the actor's track 0 has played out.
 */
abstract class TaskBase : ScriptAction() {
    open val animationName: String
        get() = javaClass.simpleName

    override val name: String
        get() = animationName

    private val done = HashSet<Int>()

    private val actor: ArenaActor
        get() = script.getArenaActor() as ArenaActor

    open fun playCollect() {}

    open fun update(dt: Float) {}

    /**
     * Runs [block] once, on the first tick the actor's track [track] plays.
     */
    fun scheduleAt(track: Int, dt: Float, block: () -> Unit) {
        if (track in done) return
        if (actor.getTrackEntries()[track] == null) return
        done.add(track)
        block()
    }

    override fun doStart() {
        done.clear()
        playCollect()
    }

    override fun doTick(f: Float) {
        update(f)
        val entry = actor.getTrackEntries()[0]
        if (entry == null || entry.isComplete) finish()
    }
}
