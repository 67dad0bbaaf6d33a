package text

/**
 * Names made of a prefix and a running number.
 */
object NumberedNames {
    /**
     * [count] names "prefix" + n for n from [first]: create("window_", 4, 1) gives window_1 to
     * window_4.
     */
    fun create(prefix: String, count: Int, first: Int): Array<String> = Array(count) { "$prefix${first + it}" }

    /**
     * The same names as [create].
     */
    fun numbered(prefix: String, count: Int, first: Int): Array<String> = create(prefix, count, first)
}
