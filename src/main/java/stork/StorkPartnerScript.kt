package stork

import app.actions.ArenaActor

/**
 * The stork's partner: it lands on the nest beside the stork, clatters and flies off too.
 */
class StorkPartnerScript(stork: Stork) : StorkScript(stork) {
    override fun stopX(actor: ArenaActor): Float = stork.getNest().worldX + PLACE_BESIDE

    private companion object {
        const val PLACE_BESIDE = 40f
    }
}
