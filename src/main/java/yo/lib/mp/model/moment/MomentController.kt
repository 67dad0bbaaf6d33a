package yo.lib.mp.model.moment

import rs.core.time.Moment

/**
 * Controls the moment the landscape shows.
 */
class MomentController(val moment: Moment = Moment()) {
    /**
     * Makes the moment follow the clock again.
     */
    fun goLive() {
        moment.setLive(true)
        moment.apply()
    }

    fun isLiveTransitionPending(): Boolean = moment.isLiveTransitionPending()
}
