package rs.core.time

import rs.core.event.Signal

/**
 * A point in time shown to the user. A live moment follows the clock; setting a time stops that.
 * Local time is UTC shifted by [timeZone]. Changes collect until [apply], which dispatches
 * [onChange] with this moment when something changed.
 */
class Moment {
    val onChange = Signal()

    /**
     * Hours from UTC of the place the moment is shown for.
     */
    var timeZone = 0f
        set(value) {
            if (field == value) return
            field = value
            changed = true
        }

    private var live = true
    private var utcTime = 0L
    private var changed = false

    fun isLive(): Boolean = live

    /**
     * The moment shows the current time: it is live.
     */
    fun isCurrent(): Boolean = isLive()

    fun setLive(value: Boolean) {
        if (live == value) return
        if (!value) utcTime = System.currentTimeMillis()
        live = value
        changed = true
    }

    /**
     * Milliseconds since the epoch, UTC: the clock's time while live.
     */
    fun timestamp(): Long = if (live) System.currentTimeMillis() else utcTime

    fun setUtcTime(time: Long) {
        if (!live && utcTime == time) return
        live = false
        utcTime = time
        changed = true
    }

    fun setLocalTime(time: Long) = setUtcTime(time - zoneOffsetMs())

    /**
     * The local hour of day with its fraction, from 0 up to 24.
     */
    fun getHour(): Float {
        val local = Math.floorMod(timestamp() + zoneOffsetMs(), DAY_MS)
        return local.toFloat() / HOUR_MS
    }

    /**
     * The moment was set live and the change is not applied yet.
     */
    fun isLiveTransitionPending(): Boolean = live && changed

    fun apply() {
        if (!changed) return
        changed = false
        onChange.dispatch(this)
    }

    private fun zoneOffsetMs(): Long = (timeZone * HOUR_MS).toLong()

    override fun toString(): String = "Moment(live=$live, utcTime=$utcTime, timeZone=$timeZone)"

    private companion object {
        const val HOUR_MS = 60 * 60 * 1000L
        const val DAY_MS = 24 * HOUR_MS
    }
}
