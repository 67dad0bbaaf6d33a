package anim

/**
 * How an animation is played on a track: [name], whether it loops, and the seconds it is blended
 * in from the one before ([mixDuration]; NaN for the scene's usual blend).
 */
data class TrackOptions(val name: String, val loop: Boolean = false, val mixDuration: Float = Float.NaN)
