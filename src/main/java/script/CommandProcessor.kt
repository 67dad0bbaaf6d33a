package script

import app.tasks.ScriptAction
import kotlin.reflect.KClass

/**
 * The actions of a [Script]: as a list, those queued after the current one (changes go to the
 * script's queue); [getCurrentTask] is the one running.
 */
class CommandProcessor(private val script: Script, queue: MutableList<ScriptAction>) : MutableList<ScriptAction> by queue {
    /**
     * The action running now, null between actions.
     */
    fun getCurrentTask(): ScriptAction? = script.currentAction

    /**
     * The first action of the class [type], the running one first, then the queued ones.
     */
    fun getTaskOf(type: KClass<*>): ScriptAction? {
        val current = script.currentAction
        if (current != null && type.isInstance(current)) return current
        return firstOrNull { type.isInstance(it) }
    }
}
