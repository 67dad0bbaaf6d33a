package moves

import game.skate.WalkAnimations
import kotlin.math.abs
import kotlin.math.sign

/**
 * Slides the human along x to [distance] (a world x), or by [distance] from where he is when
 * [setRelative] is set, at his walk speed. He faces the way he goes, or the other way when
 * [setReversed] is set (sliding back).
 */
class SlideScript(private val distance: Float) : WalkAnimations("slide") {
    private var reversed = false
    private var relative = false

    fun setReversed(value: Boolean) {
        reversed = value
    }

    fun setRelative(value: Boolean) {
        relative = value
    }

    override fun createTasks() {
        addTask(SlideTask())
    }

    inner class SlideTask : Task() {
        private var targetX = 0f

        override fun onEnter() {
            targetX = if (relative) owner.worldX + distance else distance
            val dx = targetX - owner.worldX
            if (abs(dx) < 1f) {
                finish()
                return
            }
            val forward = if (dx < 0f) 1 else 2
            owner.direction = if (reversed) (if (forward == 1) 2 else 1) else forward
        }

        override fun onTick(seconds: Float) {
            val dx = targetX - owner.worldX
            val step = owner.walkSpeed * owner.timeScale * seconds
            if (abs(dx) <= step) {
                owner.worldX = targetX
                finish()
                return
            }
            owner.worldX += step * sign(dx)
        }
    }
}
