package movement

import engine.startTrack
import game.skate.WalkAnimations
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Walks the human through the arena's spots [spotIds] (x and z), one after another, at his walk
 * speed (twice that when [setRunning]); at the end he stands facing the way he came, unless
 * [setTurnAtEnd] is cleared.
 */
class WalkToPointTask(private val spotIds: Array<Int>) : WalkAnimations.Task() {
    constructor(spotId: Int) : this(arrayOf(spotId))

    private var running = false
    private var turnAtEnd = true
    private var index = 0

    fun setRunning(value: Boolean) {
        running = value
    }

    fun setTurnAtEnd(value: Boolean) {
        turnAtEnd = value
    }

    override fun onEnter() {
        index = 0
        val target = owner.navigation.getNode(spotIds[0]).position()
        val dx = target.x - owner.worldX
        val dz = target.y - owner.worldZ
        // The scene names the walk animation by the distance left and the way (to the spot).
        val anim = script.getActivityLabel(sqrt(dx * dx + dz * dz), true) ?: owner.walkAnim
        owner.startTrack(0, anim, true)?.setTimeScale(owner.timeScale)
    }

    override fun onTick(seconds: Float) {
        if (index >= spotIds.size) {
            finish()
            return
        }
        val target = owner.navigation.getNode(spotIds[index]).position()
        val dx = target.x - owner.worldX
        val dz = target.y - owner.worldZ
        val dist = sqrt(dx * dx + dz * dz)
        val speed = if (running) script.getMovementSpeed() * 2f else script.getMovementSpeed()
        val step = speed * owner.timeScale * seconds
        if (abs(dx) >= 1f) owner.direction = if (dx < 0f) 1 else 2
        if (dist <= step) {
            owner.worldX = target.x
            owner.worldZ = target.y
            index++
            if (index >= spotIds.size) finish()
            return
        }
        owner.worldX += dx / dist * step
        owner.worldZ += dz / dist * step
    }

    override fun onExit() {
        if (!turnAtEnd) return
        owner.stopWalk()
    }
}
