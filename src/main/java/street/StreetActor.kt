package street

import app.landscape.tasks.LandscapeController
import rs.lib.mp.pixi.DisplayObject
import seating.Seat
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A person of the street life. A locked person keeps to his place: he does not walk, and holds
 * the seat he sits on.
 */
class StreetActor(view: LandscapeController, content: DisplayObject) : LandscapeActor(view, content) {
    /**
     * The odds of leaving the street to the left ([WEIGHT_LEFT]) and to the right ([WEIGHT_RIGHT]).
     */
    val weights = FloatArray(2)

    /**
     * How fast the person walks, 1 for the normal pace.
     */
    var speedFactor = 1f
        private set

    fun setSpeedFactor(value: Float) {
        speedFactor = value
    }

    var isLocked = false
        private set

    fun setLocked(value: Boolean) {
        isLocked = value
    }

    /**
     * The seat the person took, or null.
     */
    var seat: Seat? = null

    companion object {
        const val WEIGHT_LEFT = 0
        const val WEIGHT_RIGHT = 1
    }
}
