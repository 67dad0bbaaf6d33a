package spine.actor

/**
 * An animation a spine actor was asked to play on a track: its [name] and whether it loops.
 */
class AnimationData(name: String, val loop: Boolean) {
    @get:JvmName("nameValue")
    val name: String = name

    fun getName(): String = name
}
