package cow

import app.actions.ScriptArenaActor
import app.tasks.PlayAnimationTask

/**
 * The cow figure-skates in the middle of the viewport: it steps onto the ice, skates
 * [FIGURE_COUNT] figures picked at random and bows.
 */
class CowFigureSkateScript : ScriptArenaActor("cow_figure_skate") {
    override fun doStart() {
        val cow = getArenaActor()
        val range = cow.getViewportWorldXRange()
        cow.worldX = (range.min + range.max) / 2f
        cow.isVisible = true
        add(PlayAnimationTask("skate/start"))
        repeat(FIGURE_COUNT) { add(PlayAnimationTask(FIGURES.random())) }
        add(PlayAnimationTask("skate/end"))
    }

    companion object {
        private const val FIGURE_COUNT = 3
        private val FIGURES = arrayOf("skate/glide", "skate/spin", "skate/jump")
    }
}
