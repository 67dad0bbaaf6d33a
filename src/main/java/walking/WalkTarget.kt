package walking

/**
 * Where a walk goes: the world [x], and how to get there.
 */
class WalkTarget(val x: Float) {
    /**
     * Stop (stand) on arrival.
     */
    var isStop = false
        private set

    /**
     * Other actors may pick the spot as their own target.
     */
    var isSelectable = false
        private set

    /**
     * Move slowly (crawl, sneak) rather than walk.
     */
    var isCrawl = false
        private set

    fun setStop(value: Boolean) {
        isStop = value
    }

    fun setSelectable(value: Boolean) {
        isSelectable = value
    }

    fun setCrawl(value: Boolean) {
        isCrawl = value
    }
}
