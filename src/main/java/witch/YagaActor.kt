package witch

import app.actions.Arena
import app.actors.SkyActor

/**
 * Baba Yaga flying over the village in her mortar.
 */
class YagaActor(arena: Arena) : SkyActor(arena, "yaga", 180f, -800f, 1500f, 120_000L..480_000L) {
    fun playScript() {
        flyAcross()
    }
}
