package stork

import animal.PassByScript
import app.actions.ArenaActor

/**
 * A stork of [stork] flies in at the height of the nest, lands on it and clatters a while, then
 * flies off the other side and is hidden.
 */
open class StorkScript(protected val stork: Stork) : PassByScript(
    "stork", 150f, stork.getNest().worldY, "house", "fly", "nest/clatter", 4000L..8000L
) {
    override fun stopX(actor: ArenaActor): Float = stork.getNest().worldX

    override fun onEnd(actor: ArenaActor) {
        actor.setVisible(false)
    }
}
