/*
 * Places the wood-log skeleton from the grandpa file as a landscape part. Every override reads the
 * lateinit actor, so createContent must run before loading, removal, disposal or attach. On
 * attach, the actor is tagged with the landscape id and put on the ground at path graph node 35:
 * the node's first coordinate becomes worldX and its second becomes worldZ. Its bounds are then
 * taken from the skeleton, and it is added to the container.
 */
package app.scene

import app.actions.ArenaActor
import app.landscape.tasks.AbstractLandscapeTask
import spine.actor.SpineActor
import village.VillageArena

class StumpDecor() : AbstractLandscapeTask() {
    lateinit var actor: SpineActor

    override fun createLoadTask(): rs.core.task.Task {
        return actor.newLoadTask()
    }

    override fun removeActor() {
        getContainer().removeChild(actor)
    }

    override fun disposeActor() {
        actor.getSpine().dispose()
    }

    override fun createContent() {
        val g = ArenaActor(arena)
        g.name = "stump"
        g.setFileName("grandpa")
        g.setAtlasName("grandpa")
        g.setSkeletonNames(arrayOf("wood_log.skel"))
        g.setDefaultAnimation("animation")
        g.setScale(0.78124994f)
        actor = g
    }

    /**
     * The cast throws ClassCastException if this part is hosted by any landscape other than
     * VillageLandscape.
     */
    val arena: VillageArena
        get() = (landscape as VillageLandscape).arena

    val landscapeId: String
        get() = landscape.requireInfo().id


    override fun doAttach() {
        actor.setLandscapeId(landscapeId)
        val pt = arena.getPathGraph().getNode(35).getPosition()
        actor.worldX = pt.getData()[0]
        actor.worldY = 0f
        actor.worldZ = pt.getData()[1]
        actor.visible = true
        actor.bounds.copyFrom(actor.getSkeletonBounds())
        getContainer().addChild(actor)
    }
}
