package easing

/**
 * Smooth (smoothstep) easing of a value over a part of a move's progress.
 */
object Easing {
    /**
     * How far (0..1, eased) [progress] has gone from [start] to [end]: 0 up to [start], 1 from
     * [end] on.
     */
    fun ease(progress: Float, start: Float, end: Float): Float {
        if (end <= start) return if (progress < start) 0f else 1f
        val t = ((progress - start) / (end - start)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /**
     * The area under the value eased from [from] to [to] over their progress span: the distance
     * covered when the value is a speed. Smoothstep is symmetric, so the mean value is halfway.
     * Example: from (0.9, 50) to (1, 0) gives 2.5.
     */
    fun interpolate(from: Keyframe, to: Keyframe): Float = (to.time - from.time) * (from.value + to.value) / 2f
}

/**
 * A [value] at a point ([time]) of a move's progress.
 */
class Keyframe(val time: Float, val value: Float)
