package text

import kotlin.math.roundToLong

/**
 * Numbers shown to the user.
 */
object NumberText {
    /**
     * Rounded to a whole number: 35.4 gives "35", -0.2 gives "0".
     */
    fun format(value: Float): String {
        if (value.isNaN()) return "?"
        val n = value.roundToLong()
        return (if (n == 0L) 0L else n).toString()
    }
}
