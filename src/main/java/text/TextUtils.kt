package text

object TextUtils {
    /**
     * [count] names [prefix] + number, numbered from [first].
     */
    fun numberedNames(prefix: String, count: Int, first: Int): Array<String> = NumberedNames.create(prefix, count, first)
}
