package cafe

import seating.SeatGroup
import street.StreetLife

/**
 * A café of the street life: its tables, and its chairs as the seats customers take.
 */
class Cafe(life: StreetLife) : SeatGroup(life) {
    val tables = ArrayList<CafeTable>()

    fun addTable(table: CafeTable) {
        tables.add(table)
    }

    fun addChair(chair: CafeChair) {
        seats.add(chair)
    }
}
