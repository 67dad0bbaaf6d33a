package spine.actor

/**
 * An animation a spine actor was asked to play on a track: its [name] and whether it loops;
 * whether it is queued after the track's current one ([inject]), plays on the head ([isHead]),
 * its mix duration and [speed] (NaN for the track's own).
 */
class AnimationData(
    name: String,
    val loop: Boolean,
    val inject: Boolean = false,
    val isHead: Boolean = false,
    val mixDuration: Float = 0f,
    val speed: Float = Float.NaN
) {
    @get:JvmName("nameValue")
    val name: String = name

    /**
     * A blocked request does not change the tracks.
     */
    var isBlocked = false

    fun getName(): String = name
}
