package insect

import animal.PassByScript
import app.actions.ArenaActor

/**
 * A flying insect's visit: from where it was spawned it hovers a few seconds, then flutters on
 * until it is off the viewport, and leaves the stage.
 */
class FireflyScript : PassByScript("firefly", 60f, 0f, "front", "fly", "fly", 2000L..6000L) {
    /**
     * The insect stays where it was spawned.
     */
    override fun place(actor: ArenaActor) {}

    override fun stopX(actor: ArenaActor): Float = actor.worldX
}
