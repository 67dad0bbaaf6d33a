package dogtrack

import track.SpineAnimationTrack

/**
 * The dog chewing what it holds: the chew animation played [count] times, or looping on while
 * the script goes on when endless ([setEndless]).
 */
class ChewTrack(private val count: Int = 1) : SpineAnimationTrack(ANIMATION) {
    private var played = 0

    fun setEndless(value: Boolean) {
        loop = value
    }

    override fun onComplete() {
        played++
        if (played < count) {
            play()
        } else {
            super.onComplete()
        }
    }

    companion object {
        const val ANIMATION = "gift/chew"

        /**
         * A track chewing [count] times.
         */
        fun create(count: Int): ChewTrack = ChewTrack(count)
    }
}
