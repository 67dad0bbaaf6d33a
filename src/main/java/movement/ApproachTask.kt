package movement

import engine.startTrack
import game.skate.WalkAnimations
import kotlin.math.sqrt

/**
 * Walks the human to the arena's spot [spotId] moved by [setTargetPosition] (x, z) and stops
 * there.
 */
class ApproachTask(private val spotId: Int) : WalkAnimations.Task() {
    private var offset = geom.Vector2(0f, 0f)

    /**
     * Walks to the spot of [target]'s node. (H12)
     */
    constructor(target: app.actions.ArenaTarget) : this(target.getNodeId())

    fun setTargetPosition(value: geom.Vector2) {
        offset = value
    }

    private val target: geom.Vector2
        get() = owner.navigation.getNode(spotId).position().add(offset)

    override fun onEnter() {
        val t = target
        val dx = t.x - owner.worldX
        val dz = t.y - owner.worldZ
        val anim = script.getActivityLabel(sqrt(dx * dx + dz * dz), true) ?: owner.walkAnim
        owner.startTrack(0, anim, true)?.setTimeScale(owner.timeScale)
    }

    override fun onTick(seconds: Float) {
        stepToward(target, seconds)
    }

    override fun onExit() {
        owner.stopWalk()
    }
}
