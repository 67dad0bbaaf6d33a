package random

/**
 * Same as [RandomUtil].
 */
typealias RandomUtils = RandomUtil
