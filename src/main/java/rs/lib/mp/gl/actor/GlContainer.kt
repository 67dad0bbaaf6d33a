package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A container of landscape actors that can keep them in depth order: the farthest (largest
 * worldZ) first, so nearer ones are drawn over them.
 */
class GlContainer : DisplayObjectContainer() {
    var isDepthSorted = false

    /**
     * Orders the actors among the children by depth; other children keep their places.
     */
    fun sortByDepth() {
        val slots = ArrayList<Int>()
        val actors = ArrayList<LandscapeActor>()
        for (i in children.indices) {
            val child = children[i]
            if (child is LandscapeActor) {
                slots.add(i)
                actors.add(child)
            }
        }
        actors.sortByDescending { it.worldZ }
        for (k in slots.indices) children[slots[k]] = actors[k]
    }

    override fun frameUpdate(timestamp: Long) {
        super.frameUpdate(timestamp)
        if (isDepthSorted) sortByDepth()
    }
}
