package util

/**
 * Hours of the day, 0 to 24.
 */
object TimeOfDay {
    /**
     * True when [time] lies in the span from [start] to [end], which wraps past midnight when
     * [start] is after [end] (e.g. 22 to 6).
     */
    fun isBetween(time: Float, start: Float, end: Float): Boolean =
        if (start <= end) time >= start && time < end else time >= start || time < end
}
