package interaction

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.MotionEvent

/**
 * Tells listeners of taps on display objects: a pointer released over an object it was pressed on
 * reaches the object's listener as an [InteractionEvent] of type "tap".
 */
class InteractionHandler {
    interface Listener {
        fun onInteraction(e: InteractionEvent)
    }

    private val entries = ArrayList<Pair<DisplayObject, (Any?) -> Unit>>()

    fun add(obj: DisplayObject, listener: Listener) {
        var pressed = false
        val motionListener: (Any?) -> Unit = { value ->
            val e = value as MotionEvent
            if (e.isDown()) {
                pressed = true
            } else if (e.isCancel()) {
                pressed = false
            } else if (e.isUp() && pressed) {
                pressed = false
                val tap = InteractionEvent("tap", e.x, e.y)
                tap.target = obj
                listener.onInteraction(tap)
                if (tap.consumed) e.consumed = true
            }
        }
        obj.onMotion.add(motionListener)
        entries.add(Pair(obj, motionListener))
    }

    fun dispose() {
        for ((obj, motionListener) in entries) obj.onMotion.remove(motionListener)
        entries.clear()
    }
}
