/*
 * Serves as the base for one Spine slot that reacts to its room's light. detach() subscribes to
 * the light controller's changed event and refreshes at once, and attach() unsubscribes. Each
 * refresh lets the subclass set its state, then tints the slot only while the light is on.
 */
package app.village.house

import rs.core.event.EventListener
import rs.lib.mp.pixi.TapEvent

abstract class HousePart(val slotName: String) {
    /**
     * Set by HouseRoom.addPart. Reading house or the controller before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var room: HouseRoom
    private val listener =
        EventListener<Any?> { refresh() }

    val house: House
        get() = room.house

    protected abstract fun applyState()

    protected open fun onAttach() {}

    protected open fun onDetach() {}

    protected open fun onTap(e: TapEvent): Boolean = false

    fun attach() {
        room.controller.changed.removeListener(listener)
        onAttach()
    }

    fun detach() {
        room.controller.changed.addListener(listener)
        refresh()
        onDetach()
    }

    fun tap(e: TapEvent): Boolean = onTap(e)

    fun applySlotColor() {
        house
            .getSpineObject()
            .setSlotColorTransform(slotName, if (room.controller.lightOn) house.tint else null)
    }

    private fun refresh() {
        applyState()
        applySlotColor()
    }
}
