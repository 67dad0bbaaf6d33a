package app.lightning

import rs.core.event.Event

/**
 * A lightning bolt of a thunderstorm: [id] names it while it lives, [index] picks its picture
 * (-1 for the next in turn), [column] is where it strikes across the sky and [offsetY] how much
 * it is stretched beyond the sky's height.
 */
class Bolt(
    @JvmField val id: String,
    @JvmField val index: Int = -1,
    @JvmField val column: Int = 0,
    @JvmField val offsetY: Float = 0f,
) {
    override fun toString(): String = id
}

/**
 * Tells of a [bolt]: ready to be drawn, flashing, finished or changing.
 */
class BoltEvent(type: String?, @JvmField val bolt: Bolt) : Event(type) {
    override val payload: Any?
        get() = bolt
}
