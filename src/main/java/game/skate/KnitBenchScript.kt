package game.skate

import app.actions.ArenaTarget

/**
 * Walks the human to the bench [item] and plays the activity set by [setStartActivity] there.
 */
class KnitBenchScript(private val item: ArenaTarget) : WalkAnimations("knit_bench") {
    private var startActivity = "activity_knit"

    /**
     * The animation played at the bench.
     */
    fun setStartActivity(value: String) {
        startActivity = value
    }

    override fun createTasks() {
        addTask(WalkTask(item.getPosition(human).x))
        addTask(PlayTask(0, startActivity))
    }
}
