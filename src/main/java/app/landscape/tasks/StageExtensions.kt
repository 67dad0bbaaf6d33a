package app.landscape.tasks

import app.landscape.LandscapeStage
import rs.core.event.Signal
import rs.lib.mp.pixi.Stage
import java.util.WeakHashMap

/**
 * The signal a stage dispatches on each frame update.
 */
fun Stage.getUpdateSignal(): Signal = frameEvent

private val physicsWorldIds = WeakHashMap<LandscapeStage, Long>()

/**
 * The physics world of the stage's landscapes; 0 while there is none.
 */
fun LandscapeStage.getPhysicsWorldId(): Long = synchronized(physicsWorldIds) { physicsWorldIds[this] ?: 0L }

fun LandscapeStage.setPhysicsWorldId(value: Long) {
    synchronized(physicsWorldIds) {
        if (value == 0L) physicsWorldIds.remove(this) else physicsWorldIds[this] = value
    }
}

/**
 * The renderer the view draws with.
 */
val LandscapeController.renderer: rs.lib.mp.pixi.Renderer
    get() = landscape.getRenderer()

/**
 * The physics world of the view's landscape.
 */
val LandscapeController.physicsWorld: physics.PhysicsApi.World
    get() = checkNotNull(physics.PhysicsManager.engine.world.findWorld(landscape.landscapeStage.getPhysicsWorldId()))
