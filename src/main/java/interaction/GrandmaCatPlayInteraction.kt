package interaction

import app.actions.ScriptArenaActor
import app.pets.scenes.playAnimation
import village.cat.Cat
import village.grandma.Grandma
import kotlin.random.Random

/**
 * Grandma plays with the cat by the tree: she dangles a string and the cat paws and jumps at it,
 * round by round; then the cat rolls over and grandma strokes it.
 */
class GrandmaCatPlayInteraction(grandma: Grandma, cat: Cat) :
    RoundsInteraction(grandma, cat, "cat_play_grandma") {
    override val distance: Float
        get() = 60f

    override fun openRound(s: ScriptArenaActor, first: Boolean) {
        s.playAnimation(if (first) "cat_play/start" else "play/grandma/start")
    }

    override fun playRound(s: ScriptArenaActor, first: Boolean, round: Int) {
        if (first) {
            s.playAnimation("cat_play/dangle")
        } else {
            s.playAnimation(if (Random.nextBoolean()) "play/grandma/paw" else "play/grandma/jump")
        }
    }

    override fun closeRound(s: ScriptArenaActor, first: Boolean) {
        s.playAnimation(if (first) "cat_play/stroke" else "play/grandma/roll_over")
    }
}
