package chance

/**
 * Same as [random.RandomUtil].
 */
typealias RandomUtil = random.RandomUtil
