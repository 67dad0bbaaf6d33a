package dogtrack

import track.SpineAnimationTrack

/**
 * Plays the idle animation [name]; a repeating one ([setRepeat]) goes on looping in the
 * background while the script's next steps run.
 */
class IdleTrack(name: String) : SpineAnimationTrack(name) {
    fun setRepeat(value: Boolean) {
        loop = value
    }
}
