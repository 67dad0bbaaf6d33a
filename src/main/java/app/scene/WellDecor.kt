/*
 * Places the well skeleton from the grandpa file as a landscape part. Every override reads the
 * lateinit actor, so createContent, which also copies the skeleton bounds onto the actor, must run
 * first. Loading uses the actor's own load task. On attach, the actor is tagged with the landscape
 * id and put on the ground at path graph node 33, nudged 2 forward in depth, then made visible and
 * added to the container.
 */
package app.scene

import app.actions.ArenaActor
import app.landscape.tasks.AbstractLandscapeTask
import spine.actor.SpineActor
import village.VillageArena

class WellDecor() : AbstractLandscapeTask() {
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
        g.name = "well"
        g.setFileName("grandpa")
        g.setAtlasName("grandpa")
        g.setSkeletonNames(arrayOf("well.skel"))
        g.setDefaultAnimation("animation")
        g.setScale(0.78124994f)
        g.bounds.copyFrom(g.getSkeletonBounds())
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
        val pt = arena.getPathGraph().getNode(33).getPosition()
        actor.worldX = pt.getData()[0]
        actor.worldY = 0f
        actor.worldZ = pt.getData()[1] + 2f // move forward a little
        actor.visible = true
        getContainer().addChild(actor)
    }
}
