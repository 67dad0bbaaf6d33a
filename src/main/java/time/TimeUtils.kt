package time

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Times are milliseconds since the epoch, read in UTC; 0 means not set. Months count from 1.
 */
object TimeUtils {
    const val UNSET = 0L
    private val UTC: TimeZone = TimeZone.getTimeZone("UTC")

    fun now(): Long = System.currentTimeMillis()

    fun isUnset(time: Long): Boolean = time == UNSET

    fun isInvalid(time: Long): Boolean = isUnset(time)

    fun isUndefined(time: Long): Boolean = isUnset(time)

    fun compare(a: Long, b: Long): Int = a.compareTo(b)

    fun createTime(year: Int, month: Int, day: Int): Long = calendar(UNSET).apply {
        clear()
        set(year, month - 1, day)
    }.timeInMillis

    fun getMonth(time: Long): Int = calendar(time).get(Calendar.MONTH) + 1

    fun getDayOfMonth(time: Long): Int = calendar(time).get(Calendar.DAY_OF_MONTH)

    /**
     * 1 for Sunday to 7 for Saturday.
     */
    fun getDayOfWeek(time: Long): Int = calendar(time).get(Calendar.DAY_OF_WEEK)

    fun toEpochMillis(time: Long): Long = time

    /**
     * Hours, such as a time zone offset, as milliseconds.
     */
    fun toTime(hours: Float): Long = (hours * 3600000.0).toLong()

    /**
     * ISO 8601 in UTC, or null when unset.
     */
    fun format(time: Long): String? = if (isUnset(time)) null else isoFormat().format(time)

    fun formatTime(time: Long): String = SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = UTC }.format(time)

    /**
     * Reads what [format] writes; unset for null or unreadable text.
     */
    fun parse(text: String?): Long {
        if (text.isNullOrEmpty()) return UNSET
        return try {
            isoFormat().parse(text)?.time ?: UNSET
        } catch (e: java.text.ParseException) {
            UNSET
        }
    }

    fun parseTimestamp(text: String?): Long = parse(text)

    private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = UTC }

    private fun calendar(time: Long): Calendar = Calendar.getInstance(UTC).apply { timeInMillis = time }
}
