/*
 * Walks the script's human straight to the scene's spot. doStart reads the target and loops the
 * walk track, and each tick moves the human toward it, facing the way it goes.
 */
package humans

import app.tasks.ScriptAction
import characters.DefaultScene
import engine.startTrack
import game.skate.HumanActor
import kotlin.math.sqrt

/**
 * The human goes to the place of [scene] (its spot) and stands there.
 */
class GoToTarget(private val scene: DefaultScene) : ScriptAction() {
    private var targetX = 0f
    private var targetZ = 0f

    private val human: HumanActor
        get() = script.getArenaActor() as HumanActor

    override fun doStart() {
        val h = human
        val p = h.navigation.getNode(scene.spotId).position()
        targetX = p.x
        targetZ = p.y
        h.startTrack(0, h.walkAnim, true)?.setTimeScale(h.timeScale)
    }

    override fun doTick(f: Float) {
        val h = human
        val dx = targetX - h.worldX
        val dz = targetZ - h.worldZ
        val dist = sqrt(dx * dx + dz * dz)
        val step = h.walkSpeed * h.timeScale * f
        if (dx != 0f) h.direction = if (dx < 0f) 1 else 2
        // Snapping once the rest fits in one step stops an overshoot and never divides by a zero
        // distance below.
        if (dist <= step) {
            h.worldX = targetX
            h.worldZ = targetZ
            h.standIdle()
            finish()
            return
        }
        h.worldX += dx / dist * step
        h.worldZ += dz / dist * step
    }
}
