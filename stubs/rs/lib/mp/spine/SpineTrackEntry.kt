// Stands in for the native Spine runtime's track entry (spine-cpp TrackEntry: one animation
// queued or playing on a track of an AnimationState, with its listener).
package rs.lib.mp.spine

/**
 * One animation on a track: its time, speed and loop, and the listener told of its events as
 * (state, type, entry, name). Types: 0 start, 1 interrupt, 2 end, 3 complete, 4 dispose,
 * 5 event; name is the event's name for type 5, the animation's name otherwise.
 */
class SpineTrackEntry internal constructor(
    val state: SpineAnimationState,
    val trackIndex: Int,
    internal val animation: SpineSkeletonData.Animation?,
    val loop: Boolean,
) {
    /**
     * Null for an empty entry.
     */
    val animationName: String? get() = animation?.name

    /**
     * Seconds since the entry started, growing past the duration when it loops or holds its end.
     */
    @get:JvmName("trackTimeValue")
    @set:JvmName("setTrackTimeValue")
    var trackTime = 0f

    fun getTrackTime(): Float = trackTime

    /**
     * The animation's duration in seconds.
     */
    @get:JvmName("trackDurationValue")
    val trackDuration: Float get() = animation?.duration ?: 0f

    fun getTrackDuration(): Float = trackDuration

    /**
     * Seconds left in the current loop (or to the end), 0 once reached.
     */
    val trackRemainingTime: Float
        get() {
            val d = trackDuration
            if (d <= 0f) return 0f
            if (!loop) return (d - trackTime).coerceAtLeast(0f)
            return d - trackTime % d
        }

    @set:JvmName("setTimeScaleValue")
    var timeScale = 1f

    fun setTimeScale(value: Float) {
        timeScale = value
    }

    var mixDuration = 0f

    /**
     * Seconds the entry waits after the previous one completes, for queued entries.
     */
    var delay = 0f

    /**
     * True once the animation reached its end at least once.
     */
    @get:JvmName("isCompleteValue")
    val isComplete: Boolean get() = completeCount > 0

    fun isComplete(): Boolean = isComplete

    /**
     * Number of frames at [SpineAnimationStateData.FPS].
     */
    val frameCount: Int get() = Math.round(trackDuration * SpineAnimationStateData.FPS)

    fun getCurrentFrame(): Int = (animationTime() * SpineAnimationStateData.FPS).toInt()

    /**
     * Moves the entry to the frame, without firing the events passed over.
     */
    fun setFrame(frameIndex: Int) {
        trackTime = frameIndex / SpineAnimationStateData.FPS
        lastEventTime = trackTime
    }

    /**
     * Time stops advancing; the entry holds its pose.
     */
    fun stop() {
        isStopped = true
    }

    var isStopped = false
        private set

    private var listener: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)? = null

    fun setListener(listener: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)?) {
        this.listener = listener
    }

    fun removeListener() {
        listener = null
    }

    private val completeActions = ArrayList<() -> Unit>()

    /**
     * Runs the action once, when the entry next completes.
     */
    fun runOnComplete(action: () -> Unit) {
        completeActions.add(action)
    }

    private var completeEventRunning = false

    fun isCompleteEventRunning(): Boolean = completeEventRunning

    internal var completeCount = 0
    internal var started = false
    internal var ended = false
    internal var lastEventTime = -1f

    /**
     * The time within the animation: wrapped when looping, held at the end otherwise.
     */
    fun animationTime(): Float {
        val d = trackDuration
        if (d <= 0f) return 0f
        return if (loop) trackTime % d else trackTime.coerceAtMost(d)
    }

    internal fun fire(type: Int, name: String) {
        listener?.invoke(state, type, this, name)
    }

    internal fun fireComplete() {
        completeCount++
        completeEventRunning = true
        try {
            fire(COMPLETE, animationName ?: "")
            val actions = completeActions.toList()
            completeActions.clear()
            actions.forEach { it() }
        } finally {
            completeEventRunning = false
        }
    }

    companion object {
        const val START = 0
        const val INTERRUPT = 1
        const val END = 2
        const val COMPLETE = 3
        const val DISPOSE = 4
        const val EVENT = 5
    }
}
