package app.dog

/**
 * The dog stays as it is for [ms] milliseconds, then the script ends.
 */
class WaitAction(private val ms: Long) : ScriptBase("dog_wait") {
    override fun onStart() {
        addWait(ms)
        finishWhenIdle()
    }
}
