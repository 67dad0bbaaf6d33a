package time

/**
 * Writes a duration for people: "45 s", "12 min", "2 h 5 min", "3 d 4 h".
 */
object DurationFormatter {
    fun format(seconds: Long): String {
        val s = seconds.coerceAtLeast(0L)
        if (s < 60) return "$s s"
        val minutes = s / 60
        if (minutes < 60) return "$minutes min"
        val hours = minutes / 60
        if (hours < 24) return if (minutes % 60 == 0L) "$hours h" else "$hours h ${minutes % 60} min"
        val days = hours / 24
        return if (hours % 24 == 0L) "$days d" else "$days d ${hours % 24} h"
    }
}
