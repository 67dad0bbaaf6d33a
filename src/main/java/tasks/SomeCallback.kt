package tasks

import app.actions.ArenaActor
import app.tasks.ScriptAction

/**
 * A step of a scene: [start] when it starts, [update] each frame with the seconds passed, until
 * [done]; [label] names it.
 */
abstract class SomeCallback : ScriptAction() {
    override val name: String
        get() = label()

    open fun label(): String = javaClass.simpleName

    open fun start() {}

    open fun update(f1: Float) {}

    override fun doStart() {
        start()
    }

    override fun doTick(f: Float) {
        update(f)
    }

    fun done() {
        finish()
    }

    /**
     * Finishes the step once the animation on [track] has played out (or the track is empty).
     */
    fun advanceTrack(track: Int, dt: Float) {
        val entry = (script.getArenaActor() as ArenaActor).getTrackEntries()[track]
        if (entry == null || entry.isComplete) finish()
    }

    override fun skip() {
        super.skip()
        if (isStarted) finish()
    }
}
