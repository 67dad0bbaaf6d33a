package zones

import base.Range
import kotlin.random.Random

/**
 * Picks among ranges of a ground line (zones where an actor may stand).
 */
object ZoneFinder {
    /**
     * One of [ranges] at random, each weighted by its length (so every point of the zones is as
     * likely); null when there is none. Zero-length ranges are picked only when all are empty.
     */
    fun pickRange(ranges: List<Range>, random: Random = Random.Default): Range? {
        if (ranges.isEmpty()) return null
        val total = ranges.sumOf { maxOf(0f, it.max - it.min).toDouble() }
        if (total <= 0.0) return ranges[random.nextInt(ranges.size)]
        var r = random.nextDouble() * total
        for (range in ranges) {
            r -= maxOf(0f, range.max - range.min)
            if (r < 0.0) return range
        }
        return ranges.last()
    }
}
