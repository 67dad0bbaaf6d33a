package app.actors

import app.actions.ScriptArenaActor
import app.tasks.ScriptAction
import app.tasks.ScriptTask
import script.Script

/**
 * A far walk of an actor: its steps ([addCommand], or the one it is built with) taking it out
 * of the village, with the walk's [setPriority] and gait ([setWalkMode]).
 */
class FarWalkAction() : ScriptArenaActor("far_walk") {
    constructor(step: ScriptAction) : this() {
        add(step)
    }

    constructor(step: Script) : this() {
        add(ScriptTask(step))
    }

    private var walkMode = "walk"

    /**
     * The gait of the walk ("far_walk", "walk"...).
     */
    fun setWalkMode(value: String) {
        walkMode = value
    }

    fun getWalkMode(): String = walkMode

    fun addCommand(action: ScriptAction) {
        add(action)
    }
}
