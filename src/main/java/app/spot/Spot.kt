package app.spot

import app.actions.ArenaTarget

/**
 * A place of the village where an activity happens, of a [type]; one actor at a time uses it.
 */
class Spot(val type: Type) {
    enum class Type {
        NONE,
        TREE,
        BOWL
    }

    private var user: ArenaTarget? = null

    /**
     * Whether the activity at [target] can start here: nobody else uses the spot. The target
     * takes the spot.
     */
    fun canStartActivity(target: ArenaTarget): Boolean {
        val current = user
        if (current != null && current !== target) return false
        user = target
        return true
    }

    /**
     * Lets go of the spot.
     */
    fun release() {
        user = null
    }
}
