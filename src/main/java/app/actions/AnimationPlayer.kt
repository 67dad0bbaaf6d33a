package app.actions

import spine.actor.AnimationData
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays animations on the tracks of the actor running [script].
 */
class AnimationPlayer(private val script: ScriptArenaActor) {
    /**
     * Whether the track plays an entry that has not reached its end (a looping one never does).
     */
    fun isTrackActive(track: Int): Boolean {
        val entry = script.getArenaActor().getTrackEntries()[track] ?: return false
        return entry.loop || !entry.isComplete
    }

    /**
     * Plays [params] on [track], at its speed when that is finite; null when the params are
     * blocked or the skeleton has no such animation.
     */
    fun play(track: Int, params: AnimationData): SpineTrackEntry? {
        if (params.isBlocked) return null
        val actor = script.getArenaActor()
        if (!actor.spineObject.state.hasAnimation(params.name)) return null
        val timeScale = if (params.speed.isFinite()) params.speed else 1f
        return actor.playAnimation(track, params.name, params.loop, params.inject, timeScale, params.mixDuration)
    }

    /**
     * Plays [config] on [track] at its speed.
     */
    fun setTrack(track: Int, config: spine.actor.AnimationConfig): SpineTrackEntry? {
        val actor = script.getArenaActor()
        if (!actor.spineObject.state.hasAnimation(config.name)) return null
        return actor.playAnimation(track, config.name, config.loop, false, config.speed)
    }

    fun setTrackTimeScale(track: Int, timeScale: Float) {
        script.getArenaActor().getTrackEntries()[track]?.timeScale = timeScale
    }

    /**
     * Plays [name] on [track] ([append]: after the animation playing there), at the script's
     * speed; null when the skeleton has no such animation. (H14)
     */
    fun play(track: Int, name: String, loop: Boolean, append: Boolean = false): SpineTrackEntry? {
        val actor = script.getArenaActor()
        if (!actor.spineObject.state.hasAnimation(name)) return null
        return actor.playAnimation(track, name, loop, append, script.timeScale)
    }

    /**
     * Replaces the animation on [track] with [name]; null when the skeleton has no such one. (H14)
     */
    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? = play(track, name, loop, false)

    /**
     * Empties all tracks of the actor. (H14)
     */
    fun reset() {
        val actor = script.getArenaActor()
        for (i in actor.getTrackEntries().indices) {
            if (actor.getTrackEntries()[i] != null) actor.clearAnimationTrack(i)
        }
    }
}
