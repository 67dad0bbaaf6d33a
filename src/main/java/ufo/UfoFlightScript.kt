package ufo

import app.actions.ScriptArenaActor
import app.actors.FlyAcrossAction

/**
 * The UFO flies across the sky once, then circles over the pasture again.
 */
class UfoFlightScript : ScriptArenaActor("ufo_flight") {
    override fun doStart() {
        (getArenaActor() as CowActor).holdActivity(this)
        add(FlyAcrossAction(SPEED, ALTITUDE, DEPTH, "fly"))
    }

    override fun doFinish() {
        (getArenaActor() as CowActor).endScene(this)
    }

    companion object {
        private const val SPEED = 300f
        private const val ALTITUDE = -900f
        private const val DEPTH = 2000f
    }
}
