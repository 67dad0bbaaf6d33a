package butterfly

import app.actions.Arena
import arena.ArenaLayer

/**
 * The layer of a scene its butterflies fly in; a subsystem of the scene's [arena].
 */
class ButterflyLayer : ArenaLayer("butterflies") {
    val arena: Arena
        get() = checkNotNull(parent as? Arena) { "ButterflyLayer is not in an arena" }

    /**
     * Whether it is night on the landscape: moths fly then instead of butterflies.
     */
    fun isNight(): Boolean = getContext().day.isNight()
}
