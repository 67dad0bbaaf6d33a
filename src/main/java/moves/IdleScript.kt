package moves

import game.skate.WalkAnimations

/**
 * Stops the human where he is, standing idle.
 */
class IdleScript : WalkAnimations("idle") {
    override fun createTasks() {
        addTask(StandTask())
    }

    class StandTask : Task() {
        override fun onEnter() {
            owner.vx = 0f
            owner.standIdle()
            finish()
        }
    }
}
