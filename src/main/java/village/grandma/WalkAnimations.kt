package village.grandma

/**
 * Grandma's winter walk: she walks to a random spot of the viewport and stands there a moment.
 */
class WalkAnimations : GrandmaBase("grandma_winter_walk") {
    override fun createTasks() {
        val range = getActor().getViewportWorldXRange()
        addTask(WalkTask(range.random()))
        addTask(WaitTask(STAND_SECONDS))
    }

    override fun doStart() {
        createTasks()
        taskRunner.start()
    }

    private companion object {
        const val STAND_SECONDS = 3f
    }
}
