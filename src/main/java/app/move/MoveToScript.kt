package app.move

import app.geom.Point
import game.skate.WalkAnimations

/**
 * Walks the human to [target] (world x, depth) and stops there.
 */
class MoveToScript(private val target: Point) : WalkAnimations("move_to") {
    override fun createTasks() {
        addTask(WalkTask(target.x))
        addTask(DepthTask(target.y))
    }

    private class DepthTask(private val z: Float) : Task() {
        override fun onEnter() {
            if (!z.isNaN()) owner.worldZ = z
            finish()
        }
    }
}
