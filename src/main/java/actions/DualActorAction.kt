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
     * The cat's part in the scene, a step of its script: see [Role].
     */
    inner class CatRole : Role()

    /**
     * An actor's part in the scene, a step of the actor's script: each time it runs it has the
     * scene queue the actor's next round ([planSteps]) and queues itself again after it; while
     * it is not the actor's turn (no steps were queued) it waits and asks again on the next tick.
     * The actor's part ends when the scene ends the actor's script. Queued on a plain script (a
     * role script), it plays in a script of its actor's kind ([createActorScript]), which the
     * scene's steps are planned on.
     */
    abstract inner class Role : ScriptAction() {
        override fun doStart() {
            val s = script as ScriptArenaActor
            if (!isActorScript(s)) {
                val own = createActorScript(s.getArenaActor())
                own.add(next())
                s.commandProcessor.add(0, app.tasks.ScriptTask(own))
                finish()
                return
            }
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
            is CatRole -> CatRole()
            else -> DogRole()
        }

        override fun skip() {
            super.skip()
            finish()
        }
    }

    /**
     * Whether [s] is a script of its actor's own kind: grandpa's scene script, grandma's, the
     * dog's or the cat's.
     */
    private fun isActorScript(s: ScriptArenaActor): Boolean =
        s is grandpa.GrandpaActor2 || s is village.grandma.GrandmaBase || s is app.dog.ScriptBase || s is village.cat.CatScript

    /**
     * A script of [actor]'s own kind for its part in the scene; it ends when the scene ends it.
     */
    private fun createActorScript(actor: app.actions.ArenaActor): ScriptArenaActor = when (actor) {
        is grandpa.GrandpaActor -> object : grandpa.GrandpaActor2(getName()) {}
        is village.grandma.Grandma -> object : village.grandma.GrandmaBase(getName()) {}
        is app.dog.DogActor -> app.dog.ScriptBase(getName())
        is village.cat.Cat -> village.cat.CatScript(getName())
        else -> ScriptArenaActor(getName())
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
