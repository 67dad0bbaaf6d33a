package village

import app.actions.Station
import app.location.LocationData

/**
 * The places of the village.
 */
class Village private constructor() {
    /**
     * A level of the village: the road in front of the house or the backyard.
     */
    interface Place : Station.Place {
        companion object {
            val ROAD: Place = LocationData.LocationType.ROAD
            val BACKYARD: Place = LocationData.LocationType.BACKYARD
        }
    }
}
