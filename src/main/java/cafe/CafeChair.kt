package cafe

import seating.Seat
import street.Street

/**
 * A chair of a [cafe] at its [table].
 */
class CafeChair(name: String, street: Street, x: Float, y: Float, x2: Float, y2: Float, direction: Int) : Seat(name, street, x, y, x2, y2, direction) {
    var cafe: Cafe? = null
    var table: CafeTable? = null
}
