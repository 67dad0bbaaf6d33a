package rs.lib.mp.pixi

import platform.Platform

/**
 * A raw pointer event in stage coordinates; [action] uses Android's MotionEvent action codes
 * (0 down, 1 up, 2 move, 3 cancel, 7 hover move). Send it to the stage with
 * [DisplayObject.dispatchMotion]. One pointer unless a subclass reads a native multi-touch event.
 */
open class MotionEvent(
    val action: Int,
    x: Float,
    y: Float,
    time: Long = Platform.currentTimeMs(),
) : InteractionEvent(MOTION, x, y, time) {
    private var nativeEvent: Any? = null

    val actionMasked: Int
        get() = action and 0xff

    fun isDown(): Boolean = actionMasked == ACTION_DOWN

    fun isUp(): Boolean = actionMasked == ACTION_UP

    fun isMove(): Boolean = actionMasked == ACTION_MOVE

    fun isCancel(): Boolean = actionMasked == ACTION_CANCEL

    fun isHover(): Boolean = actionMasked == ACTION_HOVER_MOVE

    /**
     * A touch or press, as opposed to a hover.
     */
    fun isTouch(): Boolean = !isHover()

    fun getNativeEvent(): Any? = nativeEvent

    fun setNativeEvent(value: Any?) {
        nativeEvent = value
    }

    open fun getPointerCount(): Int = 1

    open fun getActionIndex(): Int = 0

    open fun getPointerId(index: Int): Int = 0

    open fun findPointerIndex(id: Int): Int = if (id == 0) 0 else -1

    open fun getX(index: Int): Float = x

    open fun getY(index: Int): Float = y

    companion object {
        const val ACTION_DOWN = 0
        const val ACTION_UP = 1
        const val ACTION_MOVE = 2
        const val ACTION_CANCEL = 3
        const val ACTION_HOVER_MOVE = 7
    }
}
