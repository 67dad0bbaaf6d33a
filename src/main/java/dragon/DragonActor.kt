package dragon

import app.actions.Arena
import app.actors.SkyActor

/**
 * A dragon crossing the sky high above the village.
 */
class DragonActor(arena: Arena) : SkyActor(arena, "dragon", 150f, -1000f, 2000f, 180_000L..600_000L) {
    /**
     * The dragon's look, a skin of its skeleton: "dragon", or "zmey" (Zmey Gorynych).
     */
    fun setAnimationSet(name: String) {
        setSkinName(name)
    }
}
