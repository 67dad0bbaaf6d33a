package actions

import app.actions.ScriptArenaActor
import app.tasks.ScriptAction
import spine.actor.SpineActor

/**
 * A scene two actors play together, [actorA] (grandpa) and [actorB] (his partner). Each actor's
 * script asks the scene for its next steps whenever it has none left ([planSteps]); the scene then
 * queues the steps of the actor's next round ([planForGrandpa] / [planForGrandma], by default
 * [addGrandpaSteps] / [addPartnerSteps]). [startMode] tells which actors start at once.
 */
abstract class DualActorAction(
    val actorA: SpineActor,
    val actorB: SpineActor,
    val startMode: StartMode = StartMode.BOTH,
) {
    enum class StartMode {
        BOTH
    }

    /**
     * The scene's name, the interaction the actors are in.
     */
    open fun getName(): String = javaClass.simpleName

    /**
     * Readies the scene before the actors' scripts start: both actors' rig is reset.
     */
    open fun prepare() {
        resetRig()
    }

    /**
     * Puts the actors' rig (tint, attachments) back to its normal state.
     */
    protected open fun resetRig() {}

    /**
     * Queues the next steps of the script [s] by the actor it runs on.
     */
    fun planSteps(s: ScriptArenaActor) {
        if (s.getArenaActor() === actorA) planForGrandpa(s) else planForGrandma(s)
    }

    /**
     * Queues grandpa's steps of his next round on his script [s].
     */
    open fun planForGrandpa(s: ScriptArenaActor) {
        addGrandpaSteps(s)
    }

    /**
     * Queues the partner's steps of its next round on its script [s].
     */
    open fun planForGrandma(s: ScriptArenaActor) {
        addPartnerSteps(s)
    }

    protected open fun addGrandpaSteps(s: ScriptArenaActor) {}

    protected open fun addPartnerSteps(s: ScriptArenaActor) {}

    /**
     * Grandpa's part in the scene, a step of his script: see [Role].
     */
    inner class GrandpaRole : Role()

    /**
     * Grandma's part in the scene, a step of her script: see [Role].
     */
    inner class GrandmaRole : Role()

    /**
     * The dog's part in the scene, a step of its script: see [Role].
     */
    inner class DogRole : Role()

    /**
     * An actor's part in the scene, a step of the actor's script: each time it runs it has the
     * scene queue the actor's next round ([planSteps]) and queues itself again after it; while
     * it is not the actor's turn (no steps were queued) it waits and asks again on the next tick.
     * The actor's part ends when the scene ends the actor's script.
     */
    abstract inner class Role : ScriptAction() {
        override fun doStart() {
            plan()
        }

        override fun doTick(f: Float) {
            plan()
        }

        private fun plan() {
            val s = script as ScriptArenaActor
            val queued = s.commandProcessor.size
            planSteps(s)
            if (isFinished || s.isFinished) return
            if (s.commandProcessor.size == queued) return
            s.add(next())
            finish()
        }

        private fun next(): Role = when (this) {
            is GrandpaRole -> GrandpaRole()
            is GrandmaRole -> GrandmaRole()
            else -> DogRole()
        }

        override fun skip() {
            super.skip()
            finish()
        }
    }

    /**
     * Readies the scene's last round (props back in place).
     */
    open fun prepareFinish() {}

    /**
     * Shows the scene's props idle, as they are between scenes.
     */
    open fun playIdle() {}
}
