package interaction

import app.actions.ScriptArenaActor
import app.pets.scenes.playAnimation
import grandpa.GrandpaActor
import village.grandma.Grandma

/**
 * Grandpa and grandma skate a pair programme on the frozen pond: a figure each round, a bow at
 * the end.
 */
class PairFigureSkateInteraction(grandpa: GrandpaActor, grandma: Grandma) :
    RoundsInteraction(grandpa, grandma, "pair_figure_skate") {
    override val distance: Float
        get() = 80f

    override fun openRound(s: ScriptArenaActor, first: Boolean) {
        s.playAnimation("figure_skate/pair/start")
    }

    override fun playRound(s: ScriptArenaActor, first: Boolean, round: Int) {
        // Both skate the same figure of the round.
        s.playAnimation(FIGURES[round % FIGURES.size])
    }

    override fun closeRound(s: ScriptArenaActor, first: Boolean) {
        s.playAnimation("figure_skate/pair/bow")
        s.playAnimation("figure_skate/pair/end")
    }

    private companion object {
        val FIGURES = arrayOf("figure_skate/pair/glide", "figure_skate/pair/spin", "figure_skate/pair/lift")
    }
}
