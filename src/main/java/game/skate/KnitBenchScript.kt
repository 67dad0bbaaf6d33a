package game.skate

import app.actions.ArenaTarget

/**
 * Walks the human to the bench [item], going for the activity set by [setStartActivity], and runs
 * the item's scene there (grandma's knitting, [ArenaTarget.resolveNode]).
 */
class KnitBenchScript(private val item: ArenaTarget) : WalkAnimations("knit_bench") {
    private var startActivity = "activity_knit"

    /**
     * The activity the human goes for.
     */
    fun setStartActivity(value: String) {
        startActivity = value
    }

    override fun createTasks() {
        human.setGoingActivity(startActivity)
        addScript(WalkTask(item.getPosition(human).x))
        item.resolveNode()?.let { addScript(it) }
    }
}
