package street

/**
 * A place [x], [z] of a car street where cars stop; people leaving a car there go to one of its
 * [gates].
 */
class CarStop(val id: Int, val x: Float, val z: Float) {
    var gates: Array<HouseGate> = emptyArray()
}
