package util

/**
 * Names of numbered animation frames: generate("sit/idle_", 3, 1) gives sit/idle_1, sit/idle_2,
 * sit/idle_3.
 */
object FrameNameGenerator {
    fun generate(prefix: String, count: Int, start: Int): Array<String> = Array(count) { "$prefix${start + it}" }

    /**
     * The same names as [generate], for callers naming a numbered sequence.
     */
    fun sequence(prefix: String, count: Int, start: Int): Array<String> = generate(prefix, count, start)

    /**
     * The same names as [generate], for callers creating a name series.
     */
    fun create(prefix: String, count: Int, start: Int): Array<String> = generate(prefix, count, start)
}
