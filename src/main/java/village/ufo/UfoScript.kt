package village.ufo

import app.actions.ArenaActor
import app.actions.ScriptArenaActor
import app.tasks.CallbackTask
import app.tasks.ScriptAction
import app.tasks.ScriptTask
import script.Script

/**
 * A script of a UFO scene, run by the UFO or by its partner animal; [onStart] queues its steps.
 */
open class UfoScript(id: String, private val onStart: ((UfoScript) -> Unit)? = null) : ScriptArenaActor(id) {
    fun getScriptActor(): ArenaActor = getArenaActor()

    fun addTask(task: ScriptAction) {
        add(task)
    }

    /**
     * Starts [name] once on track 0; a following wait step holds the script until it ends.
     */
    fun playAnimation(name: String) {
        add(CallbackTask { getScriptActor().playAnimation(0, name, false) })
    }

    /**
     * Runs [script] on the same actor as the next step.
     */
    fun queueScript(script: Script) {
        add(ScriptTask(script))
    }

    override fun doStart() {
        onStart?.invoke(this)
    }
}
