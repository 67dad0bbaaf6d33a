package interaction

import app.actions.ScriptArenaActor
import app.pets.scenes.playAnimation
import grandpa.GrandpaActor
import village.grandma.Grandma
import kotlin.random.Random

/**
 * Grandpa and grandma throw snowballs at each other: each round one of them makes a snowball and
 * throws it while the other dodges or is hit; they laugh at the end.
 */
class SnowballInteraction(grandpa: GrandpaActor, grandma: Grandma) :
    RoundsInteraction(grandpa, grandma, "snowball") {
    override val distance: Float
        get() = 300f

    override fun openRound(s: ScriptArenaActor, first: Boolean) {
        s.playAnimation("snowball/start")
    }

    override fun playRound(s: ScriptArenaActor, first: Boolean, round: Int) {
        // Grandpa (the first) throws in odd rounds, grandma in even ones.
        if (first == (round % 2 == 1)) {
            s.playAnimation("snowball/make")
            s.playAnimation("snowball/throw")
        } else {
            s.playAnimation(if (Random.nextBoolean()) "snowball/dodge" else "snowball/hit")
        }
    }

    override fun closeRound(s: ScriptArenaActor, first: Boolean) {
        s.playAnimation("snowball/laugh")
        s.playAnimation("snowball/end")
    }
}
