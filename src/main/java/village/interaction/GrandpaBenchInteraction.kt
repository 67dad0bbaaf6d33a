package village.interaction

import app.actions.Interaction
import game.skate.HumanActor
import village.grandma.GrandmaBenchScript
import village.grandpa.GrandpaInteractionScript

/**
 * Grandpa comes to talk with grandma on the bench: she turns her head to him while his
 * interaction script runs.
 */
open class GrandpaBenchInteraction(
    protected val grandpa: GrandpaInteractionScript,
    protected val bench: GrandmaBenchScript,
    side: Side
) : Interaction(side) {
    init {
        grandpa.onFinishSignal.addOnce { _: Any? -> finish() }
        bench.humanActor.setHeadMode(HumanActor.HeadMode.TARGET, grandpa.getArenaActor())
    }

    override fun onFinish() {
        if (bench.humanActor.targetActor === grandpa.getArenaActor()) {
            bench.humanActor.setHeadMode(HumanActor.HeadMode.RANDOM)
        }
    }
}
