package app.text

import text.NumberedNames

/**
 * Numbered name series.
 */
object NameGenerator {
    /**
     * [count] names [prefix] + n for n from [start]; ("gift_", 3, 1) gives gift_1, gift_2, gift_3.
     */
    fun createNames(prefix: String, count: Int, start: Int): Array<String> =
        NumberedNames.create(prefix, count, start)
}
