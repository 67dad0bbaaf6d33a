package app.actions

import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimationData

/**
 * Plays a scene's animations on its actor's tracks ([playAnimation]); a scene may change how
 * (H13).
 */
open class TrackController(script: ScriptArenaActor) : TrackHandler(script) {
    /**
     * Plays [data] on [trackIndex]; the actor's skeleton must have the animation.
     */
    open fun playAnimation(trackIndex: Int, data: AnimationData): SpineTrackEntry =
        checkNotNull(createTrackEntry(trackIndex, data)) { "No animation ${data.name} for track $trackIndex" }
}
