package village

import app.actions.ScriptArenaActor
import app.tasks.PlayAnimationTask
import motion.SpeedTask
import kotlin.math.abs
import kotlin.random.Random

/**
 * An animal wandering about the arena until the script is cancelled: it walks to a random spot of
 * the viewport, then plays one of its own animations ([Animal.getAnimationNames]), and again.
 */
open class AnimalScript(id: String) : ScriptArenaActor(id) {
    /**
     * Makes the script run until it is cancelled.
     */
    open fun prepare() {
        autoFinish = false
    }

    fun getAnimal(): Animal = getArenaActor() as Animal

    override fun doTick(seconds: Float) {
        if (currentAction == null && !isFinished) {
            onThinkIdle()
        }
    }

    /**
     * Called whenever the script has no step running: queues the next steps (by default a walk or
     * one of the animal's own animations, in turn).
     */
    open fun onThinkIdle() {
        nextStep()
    }

    /**
     * Called when the script starts, after the actor took it; calls [onStart] by default.
     */
    open fun doAttach() {
        onStart()
        // A script that queued no steps at its start is given them by idle thinking
        // ([onThinkIdle]): it runs until it is cancelled. (H15)
        if (commandProcessor.isEmpty()) autoFinish = false
    }

    /**
     * Readies the actor for the script, first thing when the script starts (H15).
     */
    open fun onSetup() {}

    /**
     * Queues the script's first steps when it starts (H15).
     */
    open fun onStart() {}

    /**
     * Called when the script ends (finished or cancelled).
     */
    open fun doDispose() {}

    override fun doStart() {
        onSetup()
        doAttach()
    }

    override fun doFinish() {
        doDispose()
    }

    private var walkNext = true

    private fun nextStep() {
        val walking = walkNext
        walkNext = !walkNext
        if (walking) {
            addWalk()
        } else {
            addOwnAnimation()
        }
    }

    private fun addWalk() {
        val animal = getAnimal()
        val targetX = animal.getViewportWorldXRange().random()
        val distance = abs(targetX - animal.worldX)
        animal.direction = if (targetX < animal.worldX) 1 else 2
        add(WalkTask(animal.walkSpeed, distance))
    }

    private fun addOwnAnimation() {
        val animal = getAnimal()
        val locomotion = animal.getLocomotionAnimations()
        val names = animal.getAnimationNames().filter { it !in locomotion && animal.spineObject.state.hasAnimation(it) }
        if (names.isEmpty()) {
            addWalk()
            return
        }
        add(PlayAnimationTask(names[Random.nextInt(names.size)]))
    }

    /**
     * Walks at [speed], playing the walk loop while it moves.
     */
    protected class WalkTask(speed: Float, distance: Float) : SpeedTask(speed, distance) {
        override fun doStart() {
            val animal = script.getArenaActor() as Animal
            if (animal.spineObject.state.hasAnimation(WALK)) {
                animal.playAnimation(0, WALK, true)
            }
            super.doStart()
        }
    }

    private companion object {
        const val WALK = "walk/default"
    }
}
