package ufo

import app.actions.ScriptArenaActor
import app.tasks.PlayAnimationTask

/**
 * The UFO comes down over the middle of the viewport, an alien steps out, looks round and goes
 * back in, and the UFO rises; then it circles over the pasture again.
 */
class UfoAlienScript : ScriptArenaActor("ufo_alien") {
    override fun doStart() {
        val ufo = getArenaActor()
        // The scene is the UFO's activity while it runs, so the cat's life calls it for no abduction.
        if (ufo.getActivity() == null) ufo.setActivity(id)
        val range = ufo.getViewportWorldXRange()
        ufo.vx = 0f
        ufo.worldX = (range.min + range.max) / 2f
        ufo.worldY = HOVER_Y
        ufo.isVisible = true
        STEPS.forEach { add(PlayAnimationTask(it)) }
    }

    override fun doFinish() {
        if (getArenaActor().getActivity() == id) getArenaActor().setActivity(null)
        if (!isCancelled) (getArenaActor() as CowActor).startOrbit()
    }

    companion object {
        private const val HOVER_Y = -300f
        private val STEPS = arrayOf("alien/descend", "alien/out", "alien/look", "alien/in", "alien/ascend")
    }
}
