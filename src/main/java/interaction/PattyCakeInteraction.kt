package interaction

import app.actions.ScriptArenaActor
import app.pets.scenes.playAnimation
import grandpa.GrandpaActor
import village.grandma.Grandma
import kotlin.random.Random

/**
 * Grandpa and grandma play patty-cake face to face: clap rounds (single or double claps), and at
 * the end grandpa passes her a candy.
 */
class PattyCakeInteraction(grandpa: GrandpaActor, grandma: Grandma) :
    RoundsInteraction(grandpa, grandma, "patty_cake") {
    override val distance: Float
        get() = 60f

    private val doubleClaps = HashMap<Int, Boolean>()

    override fun openRound(s: ScriptArenaActor, first: Boolean) {
        if (first) doubleClaps.clear()
        s.playAnimation("patty_cake/start")
    }

    override fun playRound(s: ScriptArenaActor, first: Boolean, round: Int) {
        val double = doubleClaps.getOrPut(round) { Random.nextFloat() < 0.3f }
        s.playAnimation(if (double) "patty_cake/clap_double" else "patty_cake/clap")
    }

    override fun closeRound(s: ScriptArenaActor, first: Boolean) {
        s.playAnimation(if (first) "patty_cake/candy_pass" else "patty_cake/candy_take")
        s.playAnimation("patty_cake/end")
    }
}
