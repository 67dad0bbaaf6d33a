package interaction

import app.actions.ScriptArenaActor
import app.pets.scenes.playAnimation
import grandpa.GrandpaActor
import village.grandma.Grandma

/**
 * Grandpa and grandma lie down side by side in the snow and make snow angels, then get up.
 */
class SnowAngelsInteraction(grandpa: GrandpaActor, grandma: Grandma) :
    RoundsInteraction(grandpa, grandma, "snow_angels", 2, 4) {
    override fun openRound(s: ScriptArenaActor, first: Boolean) {
        s.playAnimation("snow_angels/lie_down")
    }

    override fun playRound(s: ScriptArenaActor, first: Boolean, round: Int) {
        s.playAnimation("snow_angels/default")
    }

    override fun closeRound(s: ScriptArenaActor, first: Boolean) {
        s.playAnimation("snow_angels/get_up")
    }
}
