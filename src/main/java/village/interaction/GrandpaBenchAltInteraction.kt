package village.interaction

import village.grandma.GrandmaBenchScript
import village.grandpa.GrandpaInteractionScript

/**
 * Grandpa dozes beside grandma on the bench and she wakes him up.
 */
class GrandpaBenchAltInteraction(grandpa: GrandpaInteractionScript, bench: GrandmaBenchScript, side: Side) :
    GrandpaBenchInteraction(grandpa, bench, side) {
    init {
        bench.playAnim(bench.PlayAnimAction(GrandmaBenchScript.wakeUpAnims.random()))
    }
}
