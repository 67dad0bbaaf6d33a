package app.actors

import app.actions.ArenaActor
import app.tasks.ScriptAction
import script.Script as FlightScript

/**
 * Flies the script's actor across the sky once ([FlyAcrossAction]); when [exitRequested] is set,
 * that actor leaves the scene (is hidden) once the flight is over.
 */
class FlyAction : ScriptAction() {
    var exitRequested: ArenaActor? = null

    private var flight: FlyAcrossAction? = null

    /**
     * Prepares the flight: the sky height and depth of the village's flyers.
     */
    fun setup() {
        flight = FlyAcrossAction(SPEED, ALTITUDE, DEPTH, "fly")
    }

    override fun doStart() {
        val f = flight ?: FlyAcrossAction(SPEED, ALTITUDE, DEPTH, "fly").also { flight = it }
        val runner = FlightScript()
        runner.actor = script.actor
        runner.onFinishSignal.addOnce { _: Any? ->
            exitRequested?.isVisible = false
            finish()
        }
        runner.add(f)
        sub = runner
        runner.start()
    }

    private var sub: FlightScript? = null

    override fun doTick(f: Float) {
        sub?.tick(f)
    }

    companion object {
        private const val SPEED = 120f
        private const val ALTITUDE = -700f
        private const val DEPTH = 1200f
    }
}
