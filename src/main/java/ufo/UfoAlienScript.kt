package ufo

import app.actions.ScriptArenaActor
import app.tasks.PlayAnimationTask

/**
 * The UFO comes down over the middle of the viewport, an alien steps out, looks round and goes
 * back in, and the UFO rises; then it circles over the pasture again.
 */
class UfoAlienScript : ScriptArenaActor("ufo_alien") {
    override fun doStart() {
        val ufo = getArenaActor() as CowActor
        ufo.holdActivity(this)
        val range = ufo.getViewportWorldXRange()
        ufo.vx = 0f
        ufo.worldX = (range.min + range.max) / 2f
        ufo.worldY = HOVER_Y
        ufo.isVisible = true
        STEPS.forEach { add(PlayAnimationTask(it)) }
    }

    override fun doFinish() {
        (getArenaActor() as CowActor).endScene(this)
    }

    companion object {
        private const val HOVER_Y = -300f
        private val STEPS = arrayOf("alien/descend", "alien/out", "alien/look", "alien/in", "alien/ascend")
    }
}
