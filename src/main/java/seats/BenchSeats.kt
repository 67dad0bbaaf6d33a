package seats

import characters.CharacterId

/**
 * The seats of the bench: each human's x offset from the bench spot.
 */
object BenchSeats {
    val seatPositions: Map<CharacterId, Float> = mapOf(
        CharacterId.GRANDPA to -35f,
        CharacterId.GRANDMA to 35f
    )
}
