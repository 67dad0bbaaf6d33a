package frames

import text.NumberedNames

/**
 * Names of numbered animation frames.
 */
object FrameNames {
    /**
     * [count] frame names [prefix] + n for n from [start].
     */
    fun build(prefix: String, count: Int, start: Int): Array<String> = NumberedNames.create(prefix, count, start)
}
