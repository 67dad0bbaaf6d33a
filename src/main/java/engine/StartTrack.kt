package engine

import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineActor

/**
 * Starts [name] on track [trackIndex]; null, with nothing started, when the skeleton lacks it.
 */
fun SpineActor.startTrack(trackIndex: Int, name: String, loop: Boolean): SpineTrackEntry? {
    if (!spineObject.state.hasAnimation(name)) return null
    return setAnimation(trackIndex, name, loop)
}
