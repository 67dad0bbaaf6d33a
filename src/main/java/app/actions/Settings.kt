package app.actions

/**
 * Settings of an arena shared by its actors. Its dataModel, used by the village scripts, is still
 * to be written.
 */
class Settings {
    val movement = Movement()

    /**
     * How actors may move on the arena: [allowsVertical], straight toward or away from the viewer.
     */
    class Movement {
        var allowsVertical = true
    }
}
