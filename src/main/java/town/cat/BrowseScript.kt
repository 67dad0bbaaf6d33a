/*
 * Drives a cat's idle wandering as a small state machine. Phase 1 walks with a WalkRoutine, phase
 * 2 sits, and phase 0 marks a walk stopped by deactivation. onTick counts the timers down in
 * timeDelta units and moves between phases. edgeListener stops the script when the cat passes a
 * bound, and a tap sends the cat walking to the far end of Cat.wanderStepRange. onActivate must
 * run first, because it hooks the listener and sets up the first walk.
 */
package town.cat

import app.actor.ActorScript
import app.actor.WalkRoutine
import app.math.FloatRange
import app.Directions.opposite as getOppositeDirection
import picker.Picker
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import rs.core.event.EventListener

class BrowseScript(cat: Cat) : ActorScript(cat) {
    @JvmField
    var leftBound: Float = 0f
    @JvmField
    var rightBound: Float = 0f

    private var walkFinished: Boolean = false

    private var walkScript: WalkRoutine? = null
    private var phase: Int = 0
    /**
     * A timer value of -1 means no countdown is running.
     */
    private var idleTimer: Float = -1f
    private var sitTimer: Float = -1f
    private var turnTimer: Float = -1f

    private fun startSitting() {
        phase = 2
        actor.getController().setDefaultPose("default")
        actor.getController().setPose(if (Random.nextFloat() < 0.5) "SitUp" else "SitDown")
        sitTimer = sitWaitRange.random()
    }

    private fun startWalking() {
        phase = 1
        walkFinished = false
        val r = WalkRoutine(actor)
        walkScript = r
        actor.walkTarget = actor.getStartX()
        idleTimer = idleWaitRange.random()
        turnTimer = walkWaitRange.random()
        startRoutine(r)
    }

    // Stops walking once the actor passes a bound in its current direction
    private val edgeListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // A direction sign of 0 never stops the walk.
            val v = actor.getDirectionSign()
            if ((v > 0 && actor.getWorldX() > rightBound)
                || (v < 0 && actor.getWorldX() < leftBound)
            ) {
                stopWalking()
            }
        }
    }

    private fun stopWalking() {
        stopScript()
    }

    private fun wanderStep() {
        val step = Cat.wanderStepRange
        val band = (step.max - step.min) / 8
        // Each result of the comparison meets an independent coin flip, so either sign comes up
        // half the time. Example: with vectorScale 100, the band is 1.25 and the target is clamped
        // to the range 2 to 12.
        val stepSign = if ((actor.getCurrentX() - actor.vectorScale * 0.04f < 0) == (Random.nextFloat() < 0.5f)) -1 else 1
        val s = stepSign * band * actor.vectorScale
        val lowest = step.min * actor.vectorScale
        val highest = step.max * actor.vectorScale
        actor.walkTarget = min(highest, max(lowest, actor.getCurrentX() + s))
    }

    fun onTapped() {
        if (phase == 2) {
            startWalking()
        }
        val p = Cat.wanderStepRange
        // Example: with vectorScale 100, the cat heads for x = 12.
        val x = p.max * actor.vectorScale
        actor.moveTo(x)
        actor.walkTarget = x
        actor.setDestination(x)
    }

    override fun onDeactivate() {
        // A sitting cat keeps phase 2, but reactivation starts walking anyway.
        if (phase == 1) {
            phase = 0
        }
        actor.onControlPoint.removeListener(edgeListener)
    }

    override fun onActivate() {
        actor.onControlPoint.addListener(edgeListener)
        startWalking()
    }

    override fun onTick(timeDelta: Long) {
        if (phase == 1) {
            if (idleTimer == -1f) {
                if (walkFinished && actor.walkTarget.isNaN()) {
                    // walkScript is set at this point, because phase 1 is only entered through
                    // startWalking.
                    checkNotNull(walkScript).start()
                    startSitting()
                }
            } else {
                idleTimer -= timeDelta.toFloat()
                if (idleTimer < 0) {
                    // Ending the idle time stops the wander turns below and sets a new walk
                    // target. Sitting starts once walkTarget reads NaN.
                    idleTimer = -1f
                    walkFinished = true
                    actor.moveTo(actor.getCurrentX())
                    actor.walkTarget = actor.vectorScale * 0.02f
                }
            }
            if (!walkFinished) {
                turnTimer -= timeDelta.toFloat()
                if (turnTimer < 0) {
                    wanderStep()
                    turnTimer = Picker.randomFloat(walkWaitRange)
                }
            }
        } else if (phase == 2) {
            if (sitTimer == -1f) return
            sitTimer -= timeDelta.toFloat()
            if (sitTimer < 0) {
                sitTimer = -1f
                val r = Random
                // The draws give a 10% chance to turn around, then 0.9 × 0.2 = 18% to swap the sit
                // pose, and otherwise (72%) the cat walks again.
                if (r.nextFloat() < 0.1f) {
                    actor.setDirection(getOppositeDirection(actor.getDirection()))
                    sitTimer = sitWaitRange.random()
                } else if (r.nextFloat() < 0.2f) {
                    val controller = actor.getController()
                    controller.setPose(if (controller.getCurrentArmature()?.name == "SitDown") "SitUp" else "SitDown")
                    sitTimer = sitWaitRange.random()
                } else {
                    startWalking()
                }
            }
        }
    }

    companion object {
        /**
         * These waits are in the same units as onTick's timeDelta.
         */
        private val idleWaitRange: FloatRange = FloatRange(1000f, 60000f)
        private val sitWaitRange: FloatRange = FloatRange(500f, 15000f)
        private val walkWaitRange: FloatRange = FloatRange(1000f, 15000f)
    }

}
