package stork

import animal.PassByScript
import app.actions.ArenaActor

/**
 * A stork flies across the sky over the meadow, with the baby's bundle in its beak when
 * [carrying], lets it down on the way and flies on until it is off the viewport; then it is
 * hidden.
 */
class StorkBabyScript(private val carrying: Boolean) :
    PassByScript("stork_baby", 150f, -500f, "meadow", "fly", "baby/drop", 1000L..2000L) {
    override fun place(actor: ArenaActor) {
        super.place(actor)
        actor.setSkinName(if (carrying) "baby" else null)
    }

    override fun onEnd(actor: ArenaActor) {
        actor.setVisible(false)
    }
}
