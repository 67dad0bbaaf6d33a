package sampling

import java.util.Calendar
import java.util.TimeZone

/**
 * Samples a country's climate at a time: the monthly means are taken to hold in the middle of each
 * month and are interpolated in between.
 */
class Sampler {
    private var time = 0L

    fun setTime(time: Long) {
        this.time = time
    }

    fun sample(info: CountryInfo): Sample {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.timeInMillis = time
        val days = c.getActualMaximum(Calendar.DAY_OF_MONTH).toDouble()
        // Month position where 0.0 is the middle of January.
        val position = c.get(Calendar.MONTH) + (c.get(Calendar.DAY_OF_MONTH) - 1 + 0.5) / days - 0.5
        val from = Math.floorMod(Math.floor(position).toInt(), 12)
        val to = (from + 1) % 12
        val k = position - Math.floor(position)
        val t = info.monthlyTemperatures
        return Sample(t[from] + (t[to] - t[from]) * k)
    }

    /**
     * One sampled value; NaN when the climate is unknown.
     */
    class Sample(@JvmField val value: Double)
}
