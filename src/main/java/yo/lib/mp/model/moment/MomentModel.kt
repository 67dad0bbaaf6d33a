package yo.lib.mp.model.moment

import location.Location
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.time.Moment
import weather.LocationWeather

/**
 * What the landscape shows: the moment and the weather of the shown location. [onChange] tells of
 * a change of either.
 */
class MomentModel(val location: Location, val moment: Moment) {
    val onChange = Signal()

    val weather: LocationWeather
        get() = location.weather

    val sun = SunModel(this)

    init {
        moment.onChange.add { _: Any? -> onChange.dispatch(DeltaEvent("moment", moment)) }
        location.weather.onChange.add { _: Any? -> onChange.dispatch(DeltaEvent("weather", location.weather)) }
        location.onChange.add { e: Any? -> onChange.dispatch(DeltaEvent("location", (e as? DeltaEvent)?.delta)) }
    }
}
