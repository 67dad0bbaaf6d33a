package text

/**
 * Name helpers.
 */
object NameUtil {
    /**
     * [count] names [prefix] + n for n from [first], as [NumberedNames.create].
     */
    fun series(prefix: String, count: Int, first: Int): Array<String> = NumberedNames.create(prefix, count, first)
}
