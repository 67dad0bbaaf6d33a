package movement

import app.motion.WalkToPointAction

/**
 * The human walks to the arena's spot [spotId] (moved by [offset], x and z, when given (H13)).
 */
class WalkToAction(spotId: Int, offset: geom.Vector2? = null) : WalkToPointAction(spotId, offset) {
    /**
     * Whether he walks to the very point (the spot and offset); otherwise near it is enough: the
     * offset is dropped (H13).
     */
    fun setPrecise(value: Boolean) {
        if (!value) offset = null
    }
}
