package app.strings

import util.FrameNameGenerator

/**
 * Names of numbered animations.
 */
object AnimationNames {
    /**
     * [count] names [prefix] + number, numbered from [start].
     */
    fun numbered(prefix: String, count: Int, start: Int): Array<String> = FrameNameGenerator.generate(prefix, count, start)
}
