package naming

/**
 * Numbered names of a series: NameSeries.create("sit/howls_", 4, 1) gives sit/howls_1 .. sit/howls_4.
 */
typealias NameSeries = util.FrameNameGenerator
