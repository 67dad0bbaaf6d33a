/*
 * On start, the task takes the target from the navigation node when only a spot was given, shows
 * the human and loops its walk animation. Each tick moves the human straight toward the target by
 * walkSpeed × timeScale × frame time. When that step would reach or pass the target, it snaps onto
 * the target, stops walking and finishes.
 */
package behavior

import app.tasks.ScriptAction
import engine.startTrack
import game.skate.HumanActor
import kotlin.math.sqrt

/**
 * Walks the script's human to the world point [target] (x, z), or to the spot given instead,
 * and stops there.
 */
class MoveTask(private var target: geom.Vector2?) : ScriptAction() {
    private var spotId = -1

    constructor(spotId: Int) : this(null) {
        this.spotId = spotId
    }

    private val human: HumanActor
        get() = script.getArenaActor() as HumanActor

    override fun doStart() {
        val h = human
        if (target == null) target = h.navigation.getNode(spotId).position()
        h.isVisible = true
        h.startTrack(0, h.walkAnim, true)?.setTimeScale(h.timeScale)
    }

    override fun doTick(f: Float) {
        val h = human
        val t = target ?: return
        val dx = t.x - h.worldX
        val dz = t.y - h.worldZ
        val dist = sqrt(dx * dx + dz * dz)
        val step = h.walkSpeed * h.timeScale * f
        // Moving toward smaller x sets direction 1 and toward larger x sets direction 2; a move
        // only along z keeps the current facing.
        if (dx != 0f) h.direction = if (dx < 0f) 1 else 2
        if (dist <= step) {
            h.worldX = t.x
            h.worldZ = t.y
            h.stopWalk()
            finish()
            return
        }
        h.worldX += dx / dist * step
        h.worldZ += dz / dist * step
    }
}
