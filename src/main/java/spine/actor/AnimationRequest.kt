package spine.actor

/**
 * An animation to play: [name], whether it loops, and the seconds it is blended in from the one
 * before ([mixDuration]).
 */
data class AnimationRequest(val name: String, val loop: Boolean = false, val mixDuration: Float = 0f)
