package cow

import app.actions.ScriptArenaActor
import app.tasks.PlayAnimationTask

/**
 * A scene of the cow: it plays the steps added to it, then the cow grazes again. A cow the UFO
 * has just put down ([setLanded]) first comes round from the flight.
 */
class CowScript : ScriptArenaActor("cow") {
    private var landed = false

    fun setLanded(value: Boolean) {
        landed = value
    }

    override fun doStart() {
        getArenaActor().isVisible = true
        if (landed) add(PlayAnimationTask("ufo/landed"))
    }

    override fun doFinish() {
        if (!isCancelled) (getArenaActor() as GrazingActor).startGrazing()
    }
}
