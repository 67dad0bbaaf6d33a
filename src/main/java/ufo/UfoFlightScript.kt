package ufo

import app.actions.ScriptArenaActor
import app.actors.FlyAcrossAction

/**
 * The UFO flies across the sky once, then circles over the pasture again.
 */
class UfoFlightScript : ScriptArenaActor("ufo_flight") {
    override fun doStart() {
        // The flight is the UFO's activity while it runs, so the cat's life calls it for no abduction.
        if (getArenaActor().getActivity() == null) getArenaActor().setActivity(id)
        add(FlyAcrossAction(SPEED, ALTITUDE, DEPTH, "fly"))
    }

    override fun doFinish() {
        if (getArenaActor().getActivity() == id) getArenaActor().setActivity(null)
        if (!isCancelled) (getArenaActor() as CowActor).startOrbit()
    }

    companion object {
        private const val SPEED = 300f
        private const val ALTITUDE = -900f
        private const val DEPTH = 2000f
    }
}
