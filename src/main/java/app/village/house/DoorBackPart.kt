/*
 * Swaps the back door slot's attachment between a night and a day version, depending on whether
 * its room's light is on.
 */
package app.village.house

class DoorBackPart : HousePart("door_back") {
    override fun applyState() {
        val isNight = room.controller.lightOn
        val attachment = if (isNight) "door_back_night" else "door_back_day"
        house.getSpineObject().setAttachment(slotName, attachment)
    }
}
