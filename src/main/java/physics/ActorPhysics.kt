package physics

import app.landscape.tasks.physicsWorld
import geom.Vector2
import platform.BuildFlags
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.Ticker
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import java.util.WeakHashMap

/**
 * The physics shape of an actor: its [bodies] in its landscape's world [worldId] (a plate, or a
 * rope's points), the rope's id, and whether its path is redrawn from the rope's points.
 */
private class ActorShape(val worldId: Long, val bodies: LongArray, val ropeId: Long = 0L, val drawsPath: Boolean = false)

private val shapes = WeakHashMap<LandscapeActor, ActorShape>()

/**
 * Steps each world that has actors' shapes on its landscape's frame clock, and puts the actors
 * where their bodies are.
 */
private class WorldClock(val worldId: Long, val ticker: Ticker) {
    private var lastMs = -1L
    val listener: (Any?) -> Unit = { value -> onTick(value as Long) }

    private fun onTick(timeMs: Long) {
        val last = lastMs
        lastMs = timeMs
        if (last < 0) return
        val api = PhysicsManager.engine.world
        api.step(worldId, (timeMs - last) / 1000f * BuildFlags.timeScale)
        for ((actor, shape) in shapes.entries.toList()) {
            if (shape.worldId == worldId) syncActor(actor, shape)
        }
    }
}

private val clocks = HashMap<Long, WorldClock>()

private fun syncActor(actor: LandscapeActor, shape: ActorShape) {
    val api = PhysicsManager.engine.world
    if (shape.ropeId == 0L) {
        val plate = api.findBody(shape.bodies[0]) as? PhysicsApi.Plate ?: return
        actor.worldX = plate.x
        actor.worldY = plate.y
        actor.rotation = plate.angle
    } else if (shape.drawsPath) {
        val points = (actor.content as Path).points
        for (i in shape.bodies.indices) {
            val p = api.findBody(shape.bodies[i]) as? PhysicsApi.Particle ?: continue
            points[i] = Vector2(p.x, p.y)
        }
    }
}

private fun LandscapeActor.register(shape: ActorShape) {
    shapes[this] = shape
    if (shape.worldId !in clocks) {
        val clock = WorldClock(shape.worldId, landscape.getRenderer().ticker)
        clocks[shape.worldId] = clock
        clock.ticker.onTick.add(clock.listener)
    }
}

/**
 * Makes the actor's convex picture a rigid plate of the landscape's physics world at the actor's
 * place and turn: [mass], [drag] and [windFactor] (how the air pushes it), [angularDrag], [lift]
 * (negative raises it) and the height [pressureY] of its centre of pressure.
 */
fun LandscapeActor.addConvexShape(mass: Float, drag: Float, angularDrag: Float, windFactor: Float, lift: Float, pressureY: Float) {
    check(content is Convex) { "The actor's picture is not a Convex" }
    val worldId = landscapeView.physicsWorld.handle
    val id = PhysicsManager.engine.world.createPlate(worldId, worldX, worldY, rotation, mass, drag, angularDrag, windFactor, lift, 0f, pressureY)
    register(ActorShape(worldId, longArrayOf(id)))
}

/**
 * Makes the actor's path a rope of the landscape's physics world through the path's points:
 * [length] long, of [mass], falling by [gravity], pulled by the wind by [drag]; with [drawsPath]
 * the path follows the rope's points, with [kinematicStart] the first point moves only when set.
 * Returns the rope's id, whose length [PhysicsApi.setJointLengthFactor] scales.
 */
fun LandscapeActor.addRopeShape(length: Float, mass: Float, gravity: Vector2, drag: Float, drawsPath: Boolean, kinematicStart: Boolean = false): Long {
    val points = (content as Path).points
    val xy = FloatArray(points.size * 2) { if (it % 2 == 0) points[it / 2].x else points[it / 2].y }
    val worldId = landscapeView.physicsWorld.handle
    val ids = PhysicsManager.engine.world.createRope(worldId, xy, length, mass, gravity.x, gravity.y, drag, kinematicStart)
    register(ActorShape(worldId, ids.copyOfRange(1, ids.size), ids[0], drawsPath))
    return ids[0]
}

/**
 * Joins the point [anchor] of this actor's plate (body [bodyIndex]) to the point [otherBodyIndex]
 * of [other]'s rope; a rope point has no extent, so [otherAnchor] is its own position.
 */
@Suppress("UNUSED_PARAMETER")
fun LandscapeActor.addJointBall(other: LandscapeActor, bodyIndex: Int, otherBodyIndex: Int, anchor: Vector2, otherAnchor: Vector2) {
    PhysicsManager.engine.world.createBallJoint(physicsBody[bodyIndex], anchor.x, anchor.y, other.physicsBody[otherBodyIndex])
}

/**
 * Takes the actor's shape (and the joints holding it) out of the physics world.
 */
fun LandscapeActor.removeShape() {
    val shape = shapes.remove(this) ?: return
    val api = PhysicsManager.engine.world
    if (shape.ropeId != 0L) api.removeBody(shape.ropeId) else shape.bodies.forEach { api.removeBody(it) }
    if (shapes.values.none { it.worldId == shape.worldId }) {
        clocks.remove(shape.worldId)?.let { it.ticker.onTick.remove(it.listener) }
    }
}

/**
 * The ids of the actor's bodies: its plate, or its rope's points in order.
 */
val LandscapeActor.physicsBody: LongArray
    get() = shapes[this]?.bodies ?: LongArray(0)

fun LandscapeActor.applyTorque(torque: Float) {
    physicsBody.firstOrNull()?.let { PhysicsManager.engine.world.applyTorque(it, torque) }
}
