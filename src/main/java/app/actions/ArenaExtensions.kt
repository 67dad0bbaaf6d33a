package app.actions

import geom.Vector2
import rs.lib.mp.pixi.DisplayObject
import view.ViewManager
import context.LandscapeContext
import java.util.WeakHashMap

/**
 * The global (stage) point of the local point [p].
 */
fun DisplayObject.localToGlobal(p: Vector2): Vector2 {
    val out = localToGlobal(p.x, p.y)
    return Vector2(out[0], out[1])
}

private val viewManagers = WeakHashMap<LandscapeContext, ViewManager>()

/**
 * The context's view manager, made on first use.
 */
val LandscapeContext.viewManager: ViewManager
    get() = synchronized(viewManagers) { viewManagers.getOrPut(this) { ViewManager(this) } }
