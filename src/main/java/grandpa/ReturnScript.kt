package grandpa

/**
 * Sends grandpa home, where he stays until another script takes him.
 */
class ReturnScript : GrandpaScript() {
    override fun createTasks() {
        addTask(DirectScript.ReturnHomeTask())
        addTask(DirectScript.StayHomeTask(Float.NaN))
    }
}
