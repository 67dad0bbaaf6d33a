package app.actions

import app.landscape.tasks.LandscapeController
import app.tasks.CallbackTask
import script.Script
import spine.actor.SpineActor

/**
 * A script run by an [ArenaActor], named by [id].
 */
open class ScriptArenaActor(val id: String = "") : Script() {
    override fun getArenaActor(): ArenaActor = super.getArenaActor() as ArenaActor

    /**
     * Whether this script takes up the activity [request] of another actor; none by default.
     */
    open fun findActivity(request: String): RequestResult = RequestResult.REJECT

    /**
     * This script's answer to the activity [activityId] asked of its actor; [findActivity]'s by
     * default.
     */
    open fun resolveActivity(activityId: String): ActivityResult = onActivity(activityId)

    /**
     * This script's answer to the activity [activityId] asked of its actor; [findActivity]'s by
     * default (H13).
     */
    open fun onActivity(activityId: String): ActivityResult = findActivity(activityId)

    /**
     * Plays animations on the tracks of the script's actor.
     */
    val animationPlayer = AnimationPlayer(this)

    /**
     * How fast the script's time runs, as [speedFactor].
     */
    val timeScale: Float
        get() = speedFactor

    /**
     * The speed the animation [name] plays at on [track]: the track entry's time scale while the
     * track plays it, else 1.
     */
    open fun getAnimationSpeed(track: Int, name: String): Float {
        val actor = getArenaActor()
        if (actor.getTrackAnimNames()[track] != name) return 1f
        return actor.getTrackEntries()[track]?.timeScale ?: 1f
    }

    /**
     * The arena of the script's actor.
     */
    val actorRuntime: Arena
        get() = getArenaActor().getArena()

    /**
     * The script's actor as a spine actor.
     */
    val spineActor: SpineActor
        get() = getArenaActor()

    /**
     * The sound player of the script's actor.
     */
    val actorStates: ArenaSoundPlayer
        get() = getArenaActor().soundPlayerImpl

    /**
     * The landscape view the script's actor is drawn in.
     */
    val view: LandscapeController
        get() = getArenaActor().landscapeView

    /**
     * Queues [callback], called with this script when the steps queued before it are done.
     */
    fun queueCallback(callback: (Script) -> Unit) {
        add(CallbackTask { callback(this) })
    }

    /**
     * Queues the step [action], run when the steps queued before it are done. (H12)
     */
    fun queueCallback(action: app.tasks.ScriptAction) {
        add(action)
    }

    override fun toString(): String = "ScriptArenaActor($id)"
}
