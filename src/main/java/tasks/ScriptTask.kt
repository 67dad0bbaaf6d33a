package tasks

import app.actions.ArenaActor

/**
 * A scene step playing on its actor's tracks: it names itself by [getTaskName], and its tick
 * advances the track it plays ([advanceTrack], finishing when the track has played out) and the
 * actor's body ([tickBody]).
 */
open class ScriptTask : app.tasks.ScriptTask() {
    override val name: String
        get() = getTaskName()

    open fun getTaskName(): String = javaClass.simpleName

    private val actor: ArenaActor
        get() = script.getArenaActor() as ArenaActor

    /**
     * Finishes the step once the animation on [track] has completed (or the track is empty).
     */
    fun advanceTrack(track: Int, dt: Float) {
        val entry = actor.getTrackEntries()[track]
        if (entry == null || entry.isComplete) finish()
    }

    /**
     * Moves the actor by its drive for [dt] seconds.
     */
    fun tickBody(dt: Float) {
        actor.updateDrive(dt)
    }
}
