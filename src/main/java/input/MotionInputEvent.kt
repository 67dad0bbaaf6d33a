/*
 * Adapts an Android MotionEvent to the library's pointer event. The constructor passes the action
 * and the first pointer's x and y, and stores the native event. Each multi-touch query casts that
 * event back and delegates to the matching MotionEvent method.
 */
package input

import android.view.MotionEvent
import rs.lib.mp.pixi.MotionEvent as PointerEvent

/**
 * nativeEvent.action is passed unmasked, so for secondary pointer down/up it still carries the
 * pointer-index bits that getActionIndex reports.
 */
class MotionInputEvent(nativeEvent: MotionEvent, time: Long) : PointerEvent(nativeEvent.action, nativeEvent.x, nativeEvent.y, time) {
    init {
        setNativeEvent(nativeEvent)
    }

    /**
     * MotionEvent returns -1 when no pointer with this id is in the event.
     */
    override fun findPointerIndex(id: Int): Int {
        return (this.getNativeEvent() as MotionEvent).findPointerIndex(id)
    }

    override fun getActionIndex(): Int {
        return (this.getNativeEvent() as MotionEvent).actionIndex
    }

    override fun getPointerCount(): Int {
        return (this.getNativeEvent() as MotionEvent).pointerCount
    }

    override fun getPointerId(index: Int): Int {
        return (this.getNativeEvent() as MotionEvent).getPointerId(index)
    }

    override fun getX(index: Int): Float {
        return (this.getNativeEvent() as MotionEvent).getX(index)
    }

    override fun getY(index: Int): Float {
        return (this.getNativeEvent() as MotionEvent).getY(index)
    }
}
