package fx

import kotlin.math.PI
import kotlin.math.sin

object Oscillator {
    /**
     * A wave between 0 and [amplitude] at [time] seconds, turning [rate] degrees a second (60:
     * one swing in 6 s).
     */
    fun wave(time: Float, rate: Float, amplitude: Float): Float =
        amplitude * (0.5f + 0.5f * sin(time * rate * PI.toFloat() / 180f))
}
