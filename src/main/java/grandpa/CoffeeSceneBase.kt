/*
 * Keeps an actor seated at one spot for a random stretch of time, then sends it back home. On
 * entry it sets a home-out/home-in transition and either places the actor straight at the seat or
 * queues the walk out of home to it. Each tick then plays one weighted idle animation until the
 * time limit passes, and then queues standing, the walk home and the finish. onFinish clears the
 * transition, and subclasses supply the idle animations.
 */
package grandpa

import app.actions.FinishAction
import geom.Vector2
import moves.IdleScript
import rs.core.MpLogger
import rs.core.p
import random.WeightedRandom
import walking.EnterHomeScript
import walking.HomeTransition
import grandpa.LeaveHomeScript
import game.skate.WalkAnimations
import kotlin.random.Random

abstract class CoffeeSceneBase(id: String) : WalkAnimations(id) {
    /**
     * Drawn once per instance from 60000 up to, but not including, 120000, and compared with
     * getElapsedTime in onTick.
     */
    private var timeLimit = Random.nextLong(60000, 120000)

    override fun isReadyToRun(): Boolean {
        return getContext().isSuitable()
    }

    /**
     * The x comes from the village layout for this actor and the y is fixed at 65. The result is
     * added to waypoint 34 to get the seat position.
     */
    fun getHeadOffset(): Vector2 {
        return Vector2(getVillageArena().getLayout().xOf(getActor()), 65f)
    }


    override fun onEnter() {

        // Flag 1 forces start mode 1, so the branch below skips the walk.
        if (hasFlag(1)) setStartMode(1)
        // Set on both entry paths; onFinish sets it back to null.
        getActor().setHomeTransition(HomeTransition("coffee/home_out", "coffee/home_in"))
        if (isStartMode(1)) {
            placeAt(34, getHeadOffset())
        } else {
            // Projects the seat position, so that its screen x can be turned back into world x and
            // y at the height of waypoint 2.
            val v = getScriptActor().requireProjector()
            val targetPos = v.project(Vector2(getWaypoints().point(34).position().add(getHeadOffset())))


            val sitWorldPos = getWaypoints().point(2).position()
            val spineBenchDeltaOffset = v.toX(targetPos.values()[0], sitWorldPos.values()[1])
            // Only used for debug logging
            var spineBenchDelta = Vector2(
                spineBenchDeltaOffset,
                v.toY(targetPos.values()[1], sitWorldPos.values()[1])
            ).subtract(Vector2(sitWorldPos.values()[0], 0f)).scale(getSpineActor().getWorldScale())
            // The vertical component is negated after scaling; the value only feeds the log line
            // below.
            spineBenchDelta.values()[1] = -spineBenchDelta.values()[1]

            if (MpLogger.rd) p("spineBenchDelta=$spineBenchDelta")

            // Idle, prepare and leave-home run first; the callbacks and animations queued below
            // follow them.
            addScript(IdleScript())
            addScript(WalkAnimations.PrepareScript())
            addScript(LeaveHomeScript())


                queueCallback {
                    getActor().resetAnimation()
                    getActor().setDirection(1)
                }
                queueAnimation("coffee/walk_to_bench")
                queueCallback {
                    // Snaps the spine actor to the exact seat position after the walk, so the sit
                    // starts there wherever the walk animation ended.
                    getSpineActor().setWorldPositionXZ(getWaypoints().point(34).position().add(getHeadOffset()))
                }
                queueAnimation("coffee/sit")

        }
    }

    override fun onTick() {
        // Once past the limit, the exit sequence is queued; until then each tick queues one idle
        // animation.
        if (getElapsedTime() > timeLimit) {

            getSpineActor().setWorldPositionXZ(getWaypoints().point(34).position().add(getHeadOffset()))
            getActor().setDirection(1)
        queueAnimation("coffee/stand")
        queueCallback {
            // Turns to direction 2 and moves to waypoint 2 before walking home.
            getActor().setDirection(2)
                getSpineActor().setWorldPositionXZ(getWaypoints().point(2).position())
        }
        queueAnimation("coffee/walk_to_home")
            addScript(IdleScript())
            addScript(EnterHomeScript())
            // Added last, so the scene ends only after the actor is back home.
            addScript(FinishAction())
        } else {
            // Each pair holds a weight and an animation name, and WeightedRandom chooses one name
            // from them.
            queueAnimation(WeightedRandom(*getAnimationChoices()).pick())
        }
    }

    override fun onFinish() {
        getActor().setHomeTransition(null)
    }

    /**
     * Returns scriptParts unless overridden, so a subclass can override either member.
     */
    protected open fun getAnimationChoices(): Array<Pair<Float, String>> = scriptParts

    /**
     * The weighted idle animations of the scene.
     */
    protected open val scriptParts: Array<Pair<Float, String>>
        get() = emptyArray()

    companion object {
    }
}
