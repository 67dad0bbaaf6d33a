package app.moves

import app.motion.WalkToPointAction
import game.skate.HumanActor
import geom.Vector2

/**
 * Walks the human to the spot [spotId] moved by [offset]; with [stop] he stands idle there.
 */
class WalkToSpotAction(spotId: Int, offset: Vector2, private val stop: Boolean) : WalkToPointAction(spotId, offset) {
    override fun finish() {
        if (isFinished) return
        if (stop && isStarted) (script.getArenaActor() as HumanActor).stopWalk()
        super.finish()
    }
}
