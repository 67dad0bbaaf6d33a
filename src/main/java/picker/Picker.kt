package picker

/**
 * Picks a random item of an array (pick).
 */
typealias Picker = random.RandomUtil
