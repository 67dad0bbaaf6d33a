package app.actions

import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimationData

/**
 * Plays animations on the tracks of the actor running [script].
 */
open class TrackHandler(val script: ScriptArenaActor) {
    /**
     * Plays [data] on track [index]; null when the skeleton is not loaded or lacks the animation.
     */
    open fun createTrackEntry(index: Int, data: AnimationData): SpineTrackEntry? {
        val actor = script.getArenaActor()
        val spineObject = actor.spineObject
        if (!spineObject.isLoaded() || !spineObject.state.hasAnimation(data.name)) return null
        return actor.playAnimation(index, data.name, data.loop)
    }

    /**
     * Plays [name] once on [track], first clearing the track when [reset] is set.
     */
    fun playTrack(track: Int, name: String, reset: Boolean): SpineTrackEntry? {
        if (reset) script.getArenaActor().setEmptyAnimation(track)
        return createTrackEntry(track, AnimationData(name, false))
    }
}
