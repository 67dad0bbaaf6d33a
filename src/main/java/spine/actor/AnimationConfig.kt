package spine.actor

/**
 * An animation to play on a track: its [name], whether it [loop]s and its [speed].
 */
class AnimationConfig(val name: String, val loop: Boolean = true, val speed: Float = 1f)
