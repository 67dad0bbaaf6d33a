package village.interactions

import app.actions.ArenaTarget
import spine.actor.SpineActor
import village.grandma.Grandma
import village.map.ArenaLevel.AnimalLevel

/**
 * The cat joins [grandma] knitting on the bench: it lies down beside her.
 */
class InteractionGrandmaCatKnit(private val grandma: Grandma) {
    inner class CatTarget : ArenaTarget(grandma.worldX + CAT_OFFSET * (grandma as SpineActor).projectionScale, AnimalLevel.BENCH) {
        init {
            direction = 1
            isIgnoreBounds = true
        }
    }

    companion object {
        const val CAT_OFFSET = 40f
    }
}
