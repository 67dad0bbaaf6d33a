package targets

import app.actions.ArenaActor
import app.actions.ArenaTarget
import app.tasks.ScriptAction
import game.skate.HumanActor
import kotlin.math.abs

/**
 * Walks the script's actor to [target] and turns it the way the target says. A target with no
 * place (no x and no node) is any spot of the viewport: one is picked at random. Unless the target
 * ignores bounds the actor also takes the target's depth.
 */
open class ArenaTargetTask(val target: ArenaTarget) : ScriptAction() {
    private var targetX = 0f
    private var targetDirection = 0

    override val name: String
        get() = "ArenaTargetTask($target)"

    private val actor: ArenaActor
        get() = script.getArenaActor() as ArenaActor

    override fun doStart() {
        val a = actor
        target.activate()
        if (target.getTargetX().isNaN() && target.getNodeId() == -1) {
            target.setTargetX(a.getViewportWorldXRange().random())
        }
        val (position, direction) = target.getPositionAndDirection(a)
        targetX = position.x
        targetDirection = direction
        if (!position.y.isNaN() && !target.isIgnoreBounds) a.worldZ = position.y
        val dx = targetX - a.worldX
        if (abs(dx) < 1f) {
            arrive()
            return
        }
        a.direction = if (dx < 0f) 1 else 2
        (a as? HumanActor)?.startWalk()
    }

    override fun doTick(f: Float) {
        val a = actor
        val dx = targetX - a.worldX
        val speed = (a as? HumanActor)?.let { it.walkSpeed * it.timeScale } ?: WALK_SPEED
        val step = speed * f * script.speedFactor
        if (abs(dx) <= step) {
            a.worldX = targetX
            arrive()
            return
        }
        a.worldX += if (dx < 0f) -step else step
    }

    private fun arrive() {
        val a = actor
        (a as? HumanActor)?.stopWalk()
        if (targetDirection != 0) a.direction = targetDirection
        finish()
    }

    override fun skip() {
        super.skip()
        if (isStarted && !isFinished) {
            (actor as? HumanActor)?.stopWalk()
            finish()
        }
    }

    private companion object {
        const val WALK_SPEED = 60f
    }
}
