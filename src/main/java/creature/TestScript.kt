package creature

import app.actions.ScriptArenaActor
import app.tasks.PlayAnimationTask

/**
 * A test scene of an actor: it shows itself in the middle of the viewport and plays the
 * animations [names] once each, in turn.
 */
open class TestScript(id: String, private vararg val names: String) : ScriptArenaActor(id) {
    override fun doStart() {
        val actor = getArenaActor()
        val range = actor.getViewportWorldXRange()
        actor.worldX = (range.min + range.max) / 2f
        actor.isVisible = true
        names.forEach { add(PlayAnimationTask(it)) }
    }
}
