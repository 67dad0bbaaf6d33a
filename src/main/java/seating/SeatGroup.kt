package seating

import street.StreetActor
import street.StreetLayer
import street.StreetLife

/**
 * A layer of seats, such as a café's chairs; a seat is taken by the street life's customer.
 */
open class SeatGroup(life: StreetLife) : StreetLayer(life) {
    val seats = ArrayList<Seat>()

    /**
     * The first seat free for [actor] (free, or his already), or null when all are taken.
     */
    fun findFreeSeat(actor: StreetActor): Seat? = seats.firstOrNull { it.actor === actor } ?: seats.firstOrNull { it.isFree }

    /**
     * Seats the street life's customer on [seat]: he is put there, faces its way and is locked to it.
     */
    fun takeSeat(seat: Seat) {
        val actor = checkNotNull(life.getActor()) { "No customer to seat" }
        seat.actor = actor
        actor.seat = seat
        val s = life.getUnitScale()
        actor.setWorldX(seat.x / s)
        actor.setWorldZ(seat.street.getZ())
        actor.setDirection(seat.direction)
        actor.setLocked(true)
    }
}
