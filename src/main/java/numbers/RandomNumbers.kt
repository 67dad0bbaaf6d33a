package numbers

import math.Interval
import random.RandomUtil

/**
 * A random float in [range].
 */
fun randomFloat(range: Interval): Float = RandomUtil.randomFloat(range)
