package app.pets.scenes

import app.actions.ArenaTarget
import app.spot.Spot
import app.tasks.CallbackTask
import app.tasks.PlayAnimationTask
import app.actions.ScriptArenaActor
import game.skate.HumanActor

/**
 * Grandma goes to the tree [spot] and picks from it.
 */
class TreeScene(private val human: HumanActor, private val spot: Spot) {
    /**
     * Grandma's place by the tree.
     */
    val target = ArenaTarget(human.worldX)

    inner class TreeAction : ScriptArenaActor("grandma_tree") {
        override fun doStart() {
            add(PlayAnimationTask("tree/start"))
            add(PlayAnimationTask("tree/idle"))
            add(PlayAnimationTask("tree/end"))
            add(CallbackTask { spot.release() })
        }
    }
}
