package grandpa

import app.actions.FinishAction
import game.skate.WalkAnimations
import movement.ApproachTask
import movement.ArriveTask
import movement.WalkToPointTask
import tasks.PlayAnimTask
import kotlin.random.Random

/*
 * Grandpa's scenes the landscape actions start by name (SceneController): each leaves home, does
 * its thing at its spot and goes home again.
 */

/**
 * Grandpa sits on the bench (spot 34) and, by [variant], rests (0), plays the guitar (1) or the
 * balalayka (2), or reads a book (3) a few rounds, then gets up and goes home.
 */
class GrandpaBenchScene(private val variant: Int) : GrandpaActor2("grandpa_bench") {
    override fun onStart() {
        leaveHome()
        addTaskActor(ApproachTask(34))
        addTaskActor(PlayAnimTask("bench/bench_sit"))
        val idle = IDLES[variant % IDLES.size]
        repeat(Random.nextInt(3, 6)) { addTaskActor(PlayAnimTask(idle)) }
        addTaskActor(PlayAnimTask("bench/end"))
        goHome()
    }

    companion object {
        private val IDLES = arrayOf("bench/bench_idle_1", "bench/guitar", "bench/balalayka", "bench/book")
    }
}

/**
 * Grandpa goes to the pond (spot 50) and quacks at the ducks a few times, then goes home.
 */
class GrandpaDuck : GrandpaActor2("grandpa_duck") {
    override fun onStart() {
        leaveHome()
        addTaskActor(WalkToPointTask(50))
        addTaskActor(ArriveTask())
        repeat(Random.nextInt(2, 5)) { addTaskActor(PlayAnimTask("duck/krya_krya")) }
        goHome()
    }
}

/**
 * Grandpa walks out before the house (spot 8) and turns about on the spot a few times, then goes
 * home.
 */
class GrandpaTurns : GrandpaActor2("grandpa_turns") {
    override fun onStart() {
        leaveHome()
        addTaskActor(WalkToPointTask(8))
        addTaskActor(ArriveTask())
        repeat(Random.nextInt(2, 5)) {
            addTaskActor(WalkAnimations.Face(1))
            addTaskActor(WalkAnimations.Face(2))
        }
        goHome()
    }
}

/**
 * Grandpa digs a hole in the backyard (spot 33) with his spade, throws out what he found, and
 * goes home.
 */
class GrandpaSpade : GrandpaActor2("grandpa_spade") {
    override fun onStart() {
        leaveHome()
        addTaskActor(WalkToPointTask(33))
        addTaskActor(ArriveTask())
        addTaskActor(PlayAnimTask("diging/dig_hole"))
        addTaskActor(PlayAnimTask(if (Random.nextFloat() < 0.2f) "diging/throw_out_treasure" else "diging/throw_out_shovel"))
        goHome()
    }
}

/**
 * Walks grandpa from where he is to his door and in, which ends the scene.
 */
private fun GrandpaActor2.goHome() {
    addTaskActor(WalkToPointTask(2))
    addTaskActor(ArriveTask())
    addTaskActor(createEnterHomeTask())
    addTaskActor(FinishAction())
}
