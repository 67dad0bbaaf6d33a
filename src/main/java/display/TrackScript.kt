package display

import rs.lib.mp.pixi.MovieClip
import script.Script

/**
 * Plays a track, a movie clip of a [TrackStack], from its first frame at [FPS] frames a second: it
 * makes the track the stack's current one on start and finishes on the last frame, or, when
 * [loop] is set, plays on from the first until it is finished from outside.
 */
class TrackScript(val track: MovieClip) : Script() {
    var loop = false

    private var time = 0f

    override fun doStart() {
        (track.parent as? TrackStack)?.selectTrack(checkNotNull(track.name))
        track.setFrame(0)
    }

    override fun doTick(seconds: Float) {
        time += seconds
        val count = track.frames.size
        val frame = (time * FPS).toInt()
        if (frame < count) {
            track.setFrame(frame)
        } else if (loop) {
            track.setFrame(frame % count)
        } else {
            track.setFrame(count - 1)
            finish()
        }
    }

    companion object {
        const val FPS = 24f
    }
}
