/*
 * Builds hidden arena actors for Spine skeletons and starts loading them in the background. When a
 * load finishes, the caller's callback runs and then the actor is added to the arena's container,
 * but only if the arena has not been disposed by then. createActor is the shorter form that uses
 * the file name as the atlas name too.
 */
package app.scene

import app.actions.ArenaActor
import spine.actor.SpineActor
import village.VillageArena

class ActorFactory(private val arena: VillageArena) {
    fun createActor(
        fileName: String,
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineActor) -> Unit = { }
    ) = createActorWithAtlas(fileName, skeletonName, fileName, defAnimation, scale, onLoaded)

    fun createActorWithAtlas(
        fileName: String,
        skeletonName: String,
        atlasName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineActor) -> Unit
    ): SpineActor {
        val g = ArenaActor(arena)
        // Nothing in this class sets visible back to true, so showing the actor is left to the
        // caller or to onLoaded.
        g.visible = false
        g.name = skeletonName
        g.setFileName(fileName)
        g.setAtlasName(atlasName)
        g.setSkeletonNames(arrayOf("$skeletonName.skel"))
        g.setDefaultAnimation(defAnimation)
        g.setScale(scale)
        g.loadAsyncInternal { _ ->
            // Skip actors that finish loading after the arena is gone
            if (!arena.isDisposed) {
                onLoaded(g)
                arena.getContainer().addChild(g)
            }
        }
        // The actor is returned at once, before loading ends, so at this point it is not yet in
        // the arena's container.
        return g
    }
}
