package street

import car.CarStreet
import rs.lib.mp.pixi.DisplayObject

/**
 * A house's [door] as a way in and out of the street life: it opens onto [street] at the door's
 * x, and its cars stop on [carStreet].
 */
class HouseGate(val life: StreetLife, val door: DisplayObject, val name: String, val street: Street, val carStreet: CarStreet) {
    /**
     * The place before the door, on [street].
     */
    val location = StreetLocation().also {
        it.street = street
        it.x = door.x / life.getUnitScale()
        it.z = street.getZ()
    }
}
