package spine

/**
 * An animation to play on a track: [name], looping when [loop], injected over the current one
 * when [inject], and played backwards (from its end to its start) when [reversed].
 */
class AnimationRequest(val name: String, val loop: Boolean, val inject: Boolean, val reversed: Boolean)
