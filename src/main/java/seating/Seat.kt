package seating

import street.Street
import street.StreetActor

/**
 * A place to sit beside [street]: the sitter is put at [x], [y] (picture pixels) facing
 * [direction] (1 left, 2 right); [x2], [y2] is where he stands when he gets up. Taken while its
 * [actor] is locked to it.
 */
open class Seat(val name: String, val street: Street, val x: Float, val y: Float, val x2: Float, val y2: Float, val direction: Int) {
    var actor: StreetActor? = null

    val isFree: Boolean
        get() = actor?.isLocked != true
}
