package rs.lib.mp.pixi

/**
 * A key press or release from the app's views: [action] 0 down or 1 up, an Android key code, the
 * time it happened. A subclass over a native event reads [repeatCount] from it. The stage takes it
 * as an [RsEvent] ([toRsEvent]) through its renderer context.
 */
open class KeyboardEvent(val action: Int, val keyCode: Int, val time: Long) {
    open val repeatCount: Int
        get() = 0

    fun toRsEvent(): RsEvent = RsEvent.key(keyCode, action, repeatCount)
}
