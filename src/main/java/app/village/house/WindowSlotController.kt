/*
 * Controls one house window slot. Its Spine attachment shows day or night art according to the
 * room's light, and a tap toggles that light. applyState picks the attachment from lightOn. onTap
 * hit-tests the slot's enlarged bounds, plays a panned switch sound, and then calls switchLight
 * with the flipped value.
 */
package app.village.house

import geom.Vector2
import rs.core.log
import rs.lib.mp.pixi.InteractionEvent

open class WindowSlotController(slotName: String) : HousePart(slotName) {


    private fun updateLightSwitch(on: Boolean) {
        // Without a sound manager the sound is skipped silently.
        val mc = house.getContext().getSoundManager() ?: return
        val landscape = house.getLandscape()
        // The point is the house's horizontal centre in local units, because the width is divided
        // by the scale before halving.
        var point = Vector2(house.getWidth() / house.getScale() / 2, 0f)
        var p = house.localToGlobal(point)
        p = landscape.globalToLocal(p)
        // Horizontal position in the landscape mapped to a stereo pan of -1..1
        var pan = p.getValues()[0] / landscape.getWidth()
        // For example, a house centre at 25% of the landscape width gives pan 0.25, and 2*0.25-1
        // gives -0.5.
        pan = 2*pan-1
        log("house pan=" + pan)

        mc.playSound("core/" + "light_switch", 0.1f, pan, 0)
    }

    override fun applyState() {
        val houseState = room
        val nightMode = houseState.lightOn
        val swName = slotName
        val shortName = swName.substringAfterLast("_")
        // The attachment name is "window_night_" or "window_day_" followed by the result of
        // substringAfterLast("_") on the slot name.
        house.getSpineObject().setAttachment(swName,
            (if (nightMode) "window_night_" else "window_day_") + shortName
        )
    }

    override fun onTap(event: InteractionEvent): Boolean {
        val houseState = room
        if (!houseState.isInteractive()) return false
        val slotBounds = house.getSpineObject().getSlotBounds(slotName)
        slotBounds?.let{
            // The slot bounds are inflated by 16 so taps just outside the drawn window still
            // count.
            it.inflate(16f)
            val p = house.globalToLocal(Vector2(event.getX(), event.getY()))
            if (it.contains(p.getValues()[0], p.getValues()[1])) {
                val on = !houseState.lightOn
                updateLightSwitch(on)
                // The sound plays before the room state changes, and a tap returns true only on a
                // hit.
                houseState.switchLight(on)
                return true
            }
        }
        return false
    }

    companion object
}
