package horse

import app.actions.ScriptArenaActor
import app.actors.BirdActor

/**
 * A scene of the flying horse on the ground: it plays the steps added to it, then the horse goes
 * back to its flights over the village, the next one after a pause.
 */
class HorseScript : ScriptArenaActor("horse") {
    override fun doStart() {
        val horse = getArenaActor()
        horse.worldY = 0f
        horse.isVisible = true
    }

    override fun doFinish() {
        if (!isCancelled) (getArenaActor() as BirdActor).flyAgainLater()
    }
}
