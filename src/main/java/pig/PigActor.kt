package pig

import app.actions.Arena
import village.Animal

/**
 * The village pig; its scenes are run as scripts by other actors. It is an [Animal] (H15): its
 * scripts (app.pig.scene) are animal scripts.
 */
class PigActor(arena: Arena) : Animal(arena) {
    init {
        name = "pig"
        setAssetName("pig")
    }

    /**
     * The pig is taken while it runs a script of its own or of another actor's scene.
     */
    fun isOccupied(): Boolean = script != null

    /**
     * Shows the pig where it is placed.
     */
    fun appear() {
        setVisible(true)
    }
}
