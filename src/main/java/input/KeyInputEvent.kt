/*
 * Wraps an Android KeyEvent as a KeyboardEvent, reading the repeat count live from the native
 * event.
 */
package input

import android.view.KeyEvent
import rs.lib.mp.pixi.KeyboardEvent

class KeyInputEvent(nativeEvent: KeyEvent, time: Long) : KeyboardEvent(nativeEvent.action, nativeEvent.keyCode, time) {
    private val event: KeyEvent = nativeEvent

    override val repeatCount: Int
        get() {
            return event.repeatCount
        }
}
