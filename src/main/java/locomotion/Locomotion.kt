package locomotion

import app.tasks.ScriptAction
import game.skate.WalkAnimations

/**
 * Sets the gait ("walk", "run"...) of the human's next walks: his walk animation becomes
 * "walk/<gait>" ("walk/default" for "walk").
 */
class GaitScript(private val gait: String) : ScriptAction() {
    override val name: String
        get() = "gait_$gait"

    override fun doStart() {
        (script as WalkAnimations).human.setWalkAnim(if (gait == "walk") "walk/default" else "walk/$gait")
        finish()
    }
}

/**
 * The human walks [strides] walk cycles in his gait the way he faces, turning back first when
 * the walk would take him beyond the viewport.
 */
class WalkScript(private val strides: Int) : ScriptAction() {
    private var targetX = 0f

    override val name: String
        get() = "walk_$strides"

    override fun doStart() {
        val human = (script as WalkAnimations).human
        val distance = strides * human.getWalkDistance() * human.getBaseScale()
        val sign = human.directionSign
        val range = human.getViewportWorldXRange()
        targetX = human.worldX + sign * distance
        if (targetX < range.min || targetX > range.max) {
            human.direction = 3 - human.direction
            targetX = human.worldX - sign * distance
        }
        human.isVisible = true
        human.startWalk()
    }

    override fun doTick(f: Float) {
        val human = (script as WalkAnimations).human
        val dx = targetX - human.worldX
        val step = human.walkSpeed * f
        if (kotlin.math.abs(dx) <= step) {
            human.worldX = targetX
            finish()
        } else {
            human.worldX += kotlin.math.sign(dx) * step
        }
    }
}
