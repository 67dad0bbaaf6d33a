package display

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip

/**
 * Named tracks (movie clips) stacked in one container, of which only the current one is shown.
 */
class TrackStack(clips: Array<MovieClip>) : DisplayObjectContainer() {
    var current: MovieClip? = null
        private set

    init {
        for (clip in clips) {
            clip.isVisible = false
            addChild(clip)
        }
    }

    /**
     * Shows the track named [name] in place of the current one and returns it; throws when the
     * stack has no such track.
     */
    fun selectTrack(name: String): MovieClip {
        val track = requireNotNull(getChildByNameOrNull(name) as? MovieClip) { "No track $name" }
        if (current !== track) {
            current?.isVisible = false
            track.isVisible = true
            current = track
        }
        return track
    }
}
