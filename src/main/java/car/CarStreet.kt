package car

import street.CarStop
import street.Street

/**
 * A street that cars drive along, with its [CarStop]s.
 */
class CarStreet(x1: Float, x2: Float, z1: Float, z2: Float, private val stops: Array<CarStop>) : Street(x1, x2, z1, z2) {
    fun getStops(): Array<CarStop>? = stops
}
