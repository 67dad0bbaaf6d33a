/*
 * Moves the script's human in a straight line to a navigation node's position plus an optional
 * offset. doStart fixes the target and starts the walk, doTick steps toward it each tick, and
 * arriving or skip stops the walk and finishes.
 */
package app.motion

import app.tasks.ScriptAction
import game.skate.HumanActor
import geom.Vector2
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Walks the script's human to the navigation spot [nodeId] (moved by [offset], x and z), playing
 * its walk animation, and stops there.
 */
open class WalkToPointAction(private val nodeId: Int, protected var offset: Vector2? = null) : ScriptAction() {
    private var targetX = 0f
    private var targetZ = 0f

    override val name: String
        get() = "walkToPoint($nodeId)"

    protected val human: HumanActor
        get() = script.getArenaActor() as HumanActor

    override fun doStart() {
        val h = human
        val p = h.navigation.getNode(nodeId).position
        targetX = p.x + (offset?.x ?: 0f)
        // The node position's y is used as the world z.
        targetZ = p.y + (offset?.y ?: 0f)
        val dx = targetX - h.worldX
        // Already within 1 unit on both axes, it finishes without walking.
        if (abs(dx) < 1f && abs(targetZ - h.worldZ) < 1f) {
            finish()
            return
        }
        // Only a real x move turns him (1 left, 2 right); a pure depth move keeps his facing.
        if (abs(dx) >= 1f) h.direction = if (dx < 0f) 1 else 2
        h.isVisible = true
        h.startWalk()
    }

    override fun doTick(f: Float) {
        val h = human
        val dx = targetX - h.worldX
        val dz = targetZ - h.worldZ
        val dist = sqrt(dx * dx + dz * dz)
        // For example, walkSpeed 100, timeScale 1, f 0.016 and speedFactor 1 give a 1.6 unit step.
        val step = h.walkSpeed * h.timeScale * f * script.speedFactor
        // Snaps onto the target instead of overshooting it.
        if (dist <= step || dist < 1f) {
            h.worldX = targetX
            h.worldZ = targetZ
            h.stopWalk()
            finish()
            return
        }
        // Steps along the unit direction, so x and z advance together.
        h.worldX += dx / dist * step
        h.worldZ += dz / dist * step
    }

    override fun skip() {
        super.skip()
        if (!isFinished && isStarted) {
            human.stopWalk()
            finish()
        }
    }
}
