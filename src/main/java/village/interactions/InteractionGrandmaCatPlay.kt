package village.interactions

import app.actions.ArenaTarget
import spine.actor.SpineActor
import village.common.AnimalDirection
import village.grandma.Grandma
import village.map.ArenaLevel.AnimalLevel

/**
 * The cat plays with [grandma] by the tree: it comes up in front of her, facing her.
 */
class InteractionGrandmaCatPlay(private val grandma: Grandma) {
    inner class CatTarget : ArenaTarget(
        grandma.worldX + AnimalDirection.sign(grandma.direction) * CAT_DISTANCE * (grandma as SpineActor).projectionScale,
        AnimalLevel.TREE
    ) {
        init {
            direction = AnimalDirection.opposite(grandma.direction)
            isIgnoreBounds = true
        }
    }

    companion object {
        const val CAT_DISTANCE = 60f
    }
}
