package street

/**
 * Where people come into the street life and leave it: the left ([side] 0) or right (1) end of
 * the street at [streetIndex] of the layout. [location] is set by [StreetLife.initLayout].
 */
class GateSpot(val streetIndex: Int, val side: Int) {
    var location: StreetLocation? = null
}
