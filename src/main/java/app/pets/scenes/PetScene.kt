package app.pets.scenes

import app.actions.ArenaTarget
import app.actions.FinishAction
import app.dog.DogActor
import game.skate.WalkAnimations
import grandpa.GrandpaActor
import tasks.PlayAnimTask

/**
 * Grandpa goes to the dog where it lies and pets it, then walks on (H13). [start] readies it;
 * [Action] is the target grandpa's script runs it by.
 */
open class PetScene(protected val grandpa: GrandpaActor, protected val dog: DogActor) {
    /**
     * The activity grandpa (and the dog) go to.
     */
    open val targetLabel: String
        get() = "grandpa_pet_dog"

    private var started = false

    /**
     * Readies the scene: it is now the one grandpa plays with the dog.
     */
    fun start() {
        started = true
    }

    fun isStarted(): Boolean = started

    /**
     * Grandpa's steps of the scene.
     */
    protected open fun createScript(): WalkAnimations = object : WalkAnimations(targetLabel) {
        override fun onStart() {
            val side = if (dog.worldX < grandpa.worldX) 1f else -1f
            addScript(WalkAnimations.WalkTask(dog.worldX + side * 60f))
            addScript(WalkAnimations.Face(if (side > 0f) 1 else 2))
            addScript(PlayAnimTask("pet/dog"))
            add(FinishAction())
        }
    }

    /**
     * The target at the dog that runs the scene's script on grandpa.
     */
    inner class Action : ArenaTarget() {
        init {
            x = dog.worldX
            z = dog.worldZ
            ignoreBounds = true
            setScriptFactory { this@PetScene.createScript() }
        }
    }
}

/**
 * Grandpa chases the dog along the road and off it (H13).
 */
class PetChaseScene(grandpa: GrandpaActor, dog: DogActor) : PetScene(grandpa, dog) {
    override val targetLabel: String
        get() = "grandpa_chase_dog"

    override fun createScript(): WalkAnimations = object : WalkAnimations(targetLabel) {
        override fun onStart() {
            val side = if (dog.worldX < grandpa.worldX) 1 else 2
            addScript(RunTask(grandpa.getOffscreenX(side)))
            add(FinishAction())
        }
    }

    /**
     * Runs to [targetX] at twice the walk speed.
     */
    class RunTask(private val targetX: Float) : WalkAnimations.Task() {
        override fun onEnter() {
            owner.direction = if (targetX < owner.worldX) 1 else 2
            owner.startWalk()
        }

        override fun onTick(seconds: Float) {
            val dx = targetX - owner.worldX
            val step = owner.walkSpeed * 2f * owner.timeScale * seconds
            if (kotlin.math.abs(dx) <= step) {
                owner.worldX = targetX
                finish()
                return
            }
            owner.worldX += if (dx > 0f) step else -step
        }

        override fun onExit() {
            owner.stopWalk()
        }
    }
}
