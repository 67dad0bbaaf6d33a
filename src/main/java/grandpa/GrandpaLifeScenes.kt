package grandpa

import app.actions.FinishAction
import game.skate.WalkAnimations
import movement.ArriveTask
import movement.WalkToPointTask
import tasks.PlayAnimTask
import kotlin.random.Random

/*
 * Grandpa's everyday scenes picked by his wander script (GrandpaWanderScript) (H13): each leaves
 * home, does its thing and goes home again.
 */

/**
 * Grandpa jogs one of his rounds (by [variant]) through the village's spots and back home. Not
 * in the rain.
 */
class GrandpaRunner(private val variant: Int) : GrandpaActor2("grandpa_runner") {
    override fun isReadyToRun(): Boolean = !human.context.weather.isRaining

    override fun onStart() {
        leaveHome()
        addTaskActor(WalkToPointTask(ROUTES[variant % ROUTES.size]).also { it.setRunning(true) })
        addTaskActor(WalkToPointTask(2).also { it.setRunning(true) })
        addTaskActor(ArriveTask())
        addTaskActor(createEnterHomeTask())
        addTaskActor(FinishAction())
    }

    companion object {
        private val ROUTES = arrayOf(
            arrayOf(8, 9, 34, 2, 3, 18),
            arrayOf(1, 23, 0, 5),
            arrayOf(8, 9, 34),
            arrayOf(1, 23, 0)
        )
    }
}

/**
 * Grandpa takes a walk out of the village and comes back home.
 */
class GrandpaWalk : GrandpaActor2("grandpa_walk") {
    override fun onStart() {
        leaveHome()
        val side = if (Random.nextBoolean()) 1 else 2
        addTaskActor(WalkAnimations.WalkTask(human.getOffscreenX(side)))
        addTaskActor(WalkToPointTask(2))
        addTaskActor(ArriveTask())
        addTaskActor(createEnterHomeTask())
        addTaskActor(FinishAction())
    }
}

/**
 * Grandpa swings on the swings at spot 8, facing [variant], a few rounds, then goes home. Not in
 * the rain.
 */
class GrandpaSwing(private val variant: Int) : GrandpaActor2("grandpa_swing") {
    override fun isReadyToRun(): Boolean = !human.context.weather.isRaining

    override fun onStart() {
        leaveHome()
        addTaskActor(WalkToPointTask(8))
        addTaskActor(ArriveTask())
        if (variant != 0) addTaskActor(WalkAnimations.Face(variant))
        addTaskActor(PlayAnimTask("swings/start"))
        repeat(Random.nextInt(3, 8)) { addTaskActor(PlayAnimTask("swings/default")) }
        addTaskActor(PlayAnimTask("swings/finish"))
        addTaskActor(WalkToPointTask(2))
        addTaskActor(ArriveTask())
        addTaskActor(createEnterHomeTask())
        addTaskActor(FinishAction())
    }
}

/**
 * Grandpa rides his bike along the road: out of view on one side and back in on the other,
 * then home. Not in winter or rain.
 */
class GrandpaBike : GrandpaActor2("grandpa_bike") {
    override fun isReadyToRun(): Boolean = getSeason() != "winter" && !human.context.weather.isRaining

    override fun onStart() {
        leaveHome()
        val side = if (Random.nextBoolean()) 1 else 2
        addTaskActor(BikeTask(human.getOffscreenX(side)))
        addTaskActor(BikeTask(human.getOffscreenX(if (side == 1) 2 else 1)))
        addTaskActor(WalkToPointTask(2))
        addTaskActor(ArriveTask())
        addTaskActor(createEnterHomeTask())
        addTaskActor(FinishAction())
    }

    /**
     * Rides to [targetX] at three times his walk speed, playing "bike/default".
     */
    class BikeTask(targetX: Float) : WalkAnimations.WalkTask(targetX) {
        override fun onEnter() {
            super.onEnter()
            owner.setAnimation(0, "bike/default", true)
        }
    }
}
