package rs.lib.mp.pixi

import platform.Platform

/**
 * A pointer event at a point in stage coordinates: a tap or long tap on a control, or the base of
 * [MotionEvent]. A handler that deals with it sets [consumed], which stops it going further.
 */
open class InteractionEvent(
    val type: String,
    x: Float,
    y: Float,
    val time: Long = Platform.currentTimeMs(),
) {
    var x: Float = x
        @JvmName("xValue") get
        @JvmName("xValue") set

    var y: Float = y
        @JvmName("yValue") get
        @JvmName("yValue") set

    var consumed = false
        @JvmName("consumedValue") get
        @JvmName("consumedValue") set

    /**
     * The object the event is being delivered to.
     */
    var target: DisplayObject? = null

    fun getX(): Float = x

    fun getY(): Float = y

    fun isConsumed(): Boolean = consumed

    fun setConsumed(value: Boolean) {
        consumed = value
    }

    override fun toString(): String = "${javaClass.simpleName}(type=$type, x=$x, y=$y, consumed=$consumed)"

    companion object {
        const val TAP = "tap"
        const val LONG_TAP = "longTap"
        const val MOTION = "motion"
    }
}

/**
 * The events the window sends to the stage are interaction events.
 */
typealias StageEvent = InteractionEvent
