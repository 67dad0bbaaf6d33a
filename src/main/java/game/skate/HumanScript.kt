package game.skate

/**
 * Steps shared by the human scripts.
 */
object HumanScript {
    /**
     * Holds a place in the script's steps: it does nothing and finishes at once.
     */
    class PlaceholderAction : WalkAnimations.Task() {
        override fun onEnter() {
            finish()
        }
    }
}
