package rs.lib.mp.pixi

import rs.core.event.Event
import rs.core.event.Signal

/**
 * Input that reaches the display tree: a key event (Android key code, action 0 down or 1 up, repeat
 * count) or a motion event from the app's views.
 */
open class RsEvent(type: String?) : Event(type) {
    private var keyCode = 0
    private var action = 0
    private var repeatCount = 0

    fun getKeyCode(): Int = keyCode

    fun getAction(): Int = action

    fun getRepeatCount(): Int = repeatCount

    companion object {
        fun key(keyCode: Int, action: Int, repeatCount: Int = 0): RsEvent =
            RsEvent(if (action == 0) KEY_DOWN else KEY_UP).also {
                it.keyCode = keyCode
                it.action = action
                it.repeatCount = repeatCount
            }

        /**
         * The d-pad's up, down, left and right keys.
         */
        fun isNavigationKey(keyCode: Int): Boolean = keyCode in 19..22

        const val KEY_DOWN = "keyDown"
        const val KEY_UP = "keyUp"
        const val MOTION = "motion"

        fun isKey(type: String?): Boolean = type == KEY_DOWN || type == KEY_UP
    }
}

/**
 * Events of the GL side, sent to the stage's two GL listeners.
 */
open class GlEventP(type: String?) : Event(type)

open class GlEventQ(type: String?) : Event(type)

/**
 * Carries input from the thread that received it to the stage's thread, where [eventSignal]
 * dispatches it with the id of the GL context it came through.
 */
class RendererContext(private val stage: Stage) {
    val eventSignal = Signal()

    var lastGlContextId = -1L
        private set

    fun dispatch(event: RsEvent, glContextId: Long) {
        stage.threadController.async {
            if (stage.isDisposed()) return@async
            lastGlContextId = glContextId
            eventSignal.dispatch(event)
        }
    }

    /**
     * Sends a pointer event to the stage's display tree ([DisplayObject.dispatchMotion]) on the
     * stage's thread.
     */
    fun dispatch(event: MotionEvent, glContextId: Long) {
        stage.threadController.async {
            if (stage.isDisposed()) return@async
            lastGlContextId = glContextId
            stage.dispatchMotion(event)
        }
    }
}

/**
 * What the display manager draws of a stage.
 */
open class StageRoot(val stage: Stage) {
    open fun dispose() {}
}
