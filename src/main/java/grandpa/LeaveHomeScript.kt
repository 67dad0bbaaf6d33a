package grandpa

import script.Script

/**
 * Brings grandpa out of the house before [setNextScript]'s script, which then runs with its
 * callback. As the intro ([markAsIntro]) he waits a moment at home first; a grandpa already out
 * goes straight on to the next script.
 */
class LeaveHomeScript : GrandpaScript() {
    private var intro = false
    private var nextScript: Script? = null
    private var nextCallback: ((Script) -> Unit)? = null

    fun markAsIntro() {
        intro = true
    }

    fun setNextScript(script: Script, callback: ((Script) -> Unit)? = null) {
        nextScript = script
        nextCallback = callback
    }

    override fun createTasks() {
        if (intro) {
            addTask(DirectScript.StayHomeTask(1f + Math.random().toFloat() * 2f))
            addTask(DirectScript.LeaveHomeTask())
        } else if (human.isHidden) {
            addTask(DirectScript.LeaveHomeTask())
        }
    }

    override fun doFinish() {
        super.doFinish()
        val next = nextScript ?: return
        if (isCancelled) return
        grandpa.runScript(next, nextCallback)
    }
}
