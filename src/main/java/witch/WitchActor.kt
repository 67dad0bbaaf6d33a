package witch

import app.actions.Arena
import app.actors.SkyActor

/**
 * A witch crossing the sky on her broom.
 */
class WitchActor(arena: Arena) : SkyActor(arena, "witch", 220f, -900f, 1500f, 120_000L..480_000L) {
    fun playScript() {
        flyAcross()
    }
}
