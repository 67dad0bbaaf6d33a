package human

import app.actions.ScriptArenaActor
import app.tasks.ScriptAction

/**
 * An actor's part in a scene of two ([role], e.g. a [actions.DualActorAction.Role]) as a script of
 * its own: the role queues the actor's steps round by round until the scene ends it. With an
 * interaction name ([setInteractionName]) the actor is in that interaction while the script runs.
 */
class HumanRoleScript(role: ScriptAction) : ScriptArenaActor("role") {
    private var interactionName: String? = null

    init {
        add(role)
    }

    fun setInteractionName(name: String) {
        interactionName = name
    }

    /**
     * The role is the script's first step, so it starts at once whatever [value] (true from every
     * caller) says.
     */
    fun setImmediate(value: Boolean) {}

    override fun doStart() {
        interactionName?.let { getArenaActor().startInteraction(it) }
    }

    override fun doFinish() {
        if (interactionName != null) getArenaActor().endInteraction()
    }
}
