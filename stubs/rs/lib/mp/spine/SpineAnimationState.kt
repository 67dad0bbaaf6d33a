// Stands in for the native Spine runtime's animation state (spine-cpp AnimationState: tracks of
// entries advanced by update(delta), firing start/interrupt/end/complete/dispose/event).
package rs.lib.mp.spine

import kotlin.math.floor

/**
 * The tracks of a skeleton: on each, the entry playing and the entries queued after it. [update]
 * advances the playing entries, fires the events and completions their time passes, and starts
 * a queued entry once its predecessor has played to its end plus the entry's delay. Mixing is not
 * simulated: a replaced or emptied entry ends at once.
 */
class SpineAnimationState(val data: SpineAnimationStateData) {
    private val tracks = ArrayList<SpineTrackEntry?>()
    private val queues = HashMap<Int, ArrayList<SpineTrackEntry>>()

    /**
     * Entry -> the predecessor's track time at which it starts.
     */
    private val startTimes = HashMap<SpineTrackEntry, Float>()

    var timeScale = 1f

    fun hasAnimation(name: String): Boolean = data.hasAnimation(name)

    /**
     * The animation's duration in seconds, 0 when there is none of that name.
     */
    fun getAnimationDuration(name: String): Float = data.findAnimation(name)?.duration ?: 0f

    fun getCurrent(trackIndex: Int): SpineTrackEntry? = tracks.getOrNull(trackIndex)

    val trackCount: Int get() = tracks.size

    /**
     * Plays the animation on the track now, ending the entry there and dropping the queued ones.
     * Throws when the skeleton has no animation of that name.
     */
    fun setAnimation(trackIndex: Int, name: String, loop: Boolean): SpineTrackEntry {
        val entry = SpineTrackEntry(this, trackIndex, requireAnimation(name), loop)
        replace(trackIndex, entry)
        return entry
    }

    /**
     * Queues the animation to start [delay] seconds after the last entry of the track reaches
     * its end (the end of its current loop when looping). On an empty track it plays at once.
     */
    fun addAnimation(trackIndex: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val animation = requireAnimation(name)
        val current = getCurrent(trackIndex) ?: return setAnimation(trackIndex, name, loop).also { it.delay = delay }
        val entry = SpineTrackEntry(this, trackIndex, animation, loop)
        entry.delay = delay
        val queue = queues.getOrPut(trackIndex) { ArrayList() }
        val previous = queue.lastOrNull() ?: current
        val d = previous.trackDuration
        val end = if (previous === current && previous.loop && d > 0f) d * (floor(previous.trackTime / d) + 1f) else d
        startTimes[entry] = end + delay
        queue.add(entry)
        return entry
    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float) {
        clearTrack(trackIndex)
    }

    fun setEmptyAnimations(mixDuration: Float) {
        clearTracks()
    }

    /**
     * Ends the track's entry and drops the queued ones; the track is then empty.
     */
    fun clearTrack(trackIndex: Int) {
        if (trackIndex >= tracks.size) return
        replace(trackIndex, null)
    }

    fun clearTracks() {
        for (i in tracks.indices) {
            clearTrack(i)
        }
    }

    /**
     * Advances every track by [delta] seconds (times the state's and the entry's time scale).
     */
    fun update(delta: Float) {
        for (i in 0 until tracks.size) {
            updateTrack(i, delta)
        }
    }

    /**
     * Advances only the track [trackIndex] by [delta] seconds.
     */
    fun update(trackIndex: Int, delta: Float) {
        if (trackIndex < tracks.size) updateTrack(trackIndex, delta)
    }

    private fun updateTrack(trackIndex: Int, delta: Float) {
        var entry = tracks[trackIndex] ?: return
        if (!entry.started) {
            entry.started = true
            entry.fire(SpineTrackEntry.START, entry.animationName ?: "")
            if (entry.ended) return
        }
        if (!entry.isStopped) {
            entry.trackTime += delta * timeScale * entry.timeScale
        }
        while (true) {
            fireEvents(entry)
            if (entry.ended) return
            val queue = queues[trackIndex] ?: return
            val next = queue.firstOrNull() ?: return
            val startTime = startTimes[next] ?: 0f
            if (entry.trackTime < startTime) return
            queue.removeAt(0)
            startTimes.remove(next)
            val leftover = entry.trackTime - startTime
            tracks[trackIndex] = next
            end(entry)
            if (tracks[trackIndex] !== next) return
            next.started = true
            next.trackTime = leftover
            next.fire(SpineTrackEntry.START, next.animationName ?: "")
            if (next.ended) return
            entry = next
        }
    }

    /**
     * Fires the events and completions between the entry's last checked time and its time now.
     */
    private fun fireEvents(entry: SpineTrackEntry) {
        val from = entry.lastEventTime
        val to = entry.trackTime
        if (to <= from) return
        entry.lastEventTime = to
        val d = entry.trackDuration
        if (d <= 0f) {
            if (entry.completeCount == 0) entry.fireComplete()
            return
        }
        val events = data.eventsOf(entry.animationName ?: "")
        if (!entry.loop) {
            for (e in events) {
                if (e.time > from && e.time <= minOf(to, d)) {
                    entry.fire(SpineTrackEntry.EVENT, e.name)
                    if (entry.ended) return
                }
            }
            if (from < d && to >= d) entry.fireComplete()
            return
        }
        val first = floor(maxOf(from, 0f) / d).toInt()
        val last = floor(to / d).toInt()
        for (k in first..last) {
            val base = k * d
            for (e in events) {
                val t = base + e.time
                if (t > from && t <= to) {
                    entry.fire(SpineTrackEntry.EVENT, e.name)
                    if (entry.ended) return
                }
            }
            val loopEnd = base + d
            if (loopEnd > from && loopEnd <= to) {
                entry.fireComplete()
                if (entry.ended) return
            }
        }
    }

    private fun replace(trackIndex: Int, entry: SpineTrackEntry?) {
        while (tracks.size <= trackIndex) tracks.add(null)
        val old = tracks[trackIndex]
        val queued = queues.remove(trackIndex)
        tracks[trackIndex] = entry
        queued?.forEach {
            startTimes.remove(it)
            it.ended = true
            it.fire(SpineTrackEntry.DISPOSE, it.animationName ?: "")
        }
        if (old != null) {
            if (old.started) old.fire(SpineTrackEntry.INTERRUPT, old.animationName ?: "")
            end(old)
        }
    }

    private fun end(entry: SpineTrackEntry) {
        if (entry.ended) return
        entry.ended = true
        entry.fire(SpineTrackEntry.END, entry.animationName ?: "")
        entry.fire(SpineTrackEntry.DISPOSE, entry.animationName ?: "")
    }

    /**
     * A skeleton that declares no animations (its art is missing, or not loaded yet) plays any
     * animation as a placeholder of [PLACEHOLDER_DURATION] seconds, so scripts still run to their
     * ends; a skeleton with animations knows only its own.
     */
    private fun requireAnimation(name: String): SpineSkeletonData.Animation =
        data.findAnimation(name)
            ?: if (data.skeletonData.animations.isEmpty()) SpineSkeletonData.Animation(name, PLACEHOLDER_DURATION)
            else throw IllegalArgumentException("Animation not found: $name")

    companion object {
        const val PLACEHOLDER_DURATION = 1f
    }
}
