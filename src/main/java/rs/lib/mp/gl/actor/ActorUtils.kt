package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObject

object ActorUtils {
    /**
     * Makes [container] keep its actors in depth order, starting now; other containers are left
     * as they are.
     */
    fun attach(container: DisplayObject) {
        if (container !is GlContainer) return
        container.isDepthSorted = true
        container.sortByDepth()
    }
}
