package numbers

/**
 * Number formatting for names such as atlas frame names.
 */
object NumberUtils {
    /**
     * The number with at least two digits, zero-padded: 1 gives "01", 12 gives "12".
     */
    fun format(value: Int): String = if (value in 0..9) "0$value" else value.toString()
}
