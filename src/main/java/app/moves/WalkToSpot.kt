package app.moves

import app.motion.WalkToPointAction
import geom.Vector2

/**
 * Walks the human to the spot [spotId], moved by the offset given with [setTargetOffset].
 */
class WalkToSpot(spotId: Int) : WalkToPointAction(spotId) {
    fun setTargetOffset(value: Vector2) {
        offset = value
    }
}
