package characters

/**
 * A human's usual place in the village: the bench (spot 34). When [isPinned], she stays there
 * once arrived.
 */
class DefaultScene {
    var isPinned = false

    /**
     * The spot of the place.
     */
    val spotId: Int
        get() = 34
}
