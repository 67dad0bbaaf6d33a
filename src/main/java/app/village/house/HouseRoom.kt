/*
 * Groups the parts that share one room light. enter() binds the light to the landscape context,
 * enables it and subscribes every part; update() disables it and unsubscribes them.
 */
package app.village.house

import app.landscape.tasks.RoomLight

class HouseRoom(
    val house: House,
) {
    val controller = RoomLight()
    val parts = ArrayList<HousePart>()

    fun addPart(child: HousePart) {
        child.room = this
        parts.add(child)
    }

    fun update() {
        controller.disable()
        for (p in parts) {
            p.attach()
        }
    }

    fun enter() {
        controller.setLandscapeContext(house.landscape.context)
        controller.enable()
        for (p in parts) {
            p.detach()
        }
    }
}
