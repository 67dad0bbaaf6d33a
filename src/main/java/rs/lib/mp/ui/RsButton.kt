package rs.lib.mp.ui

import app.ui.PictureView
import rs.core.event.Signal
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.Quad

/**
 * A box that reacts to the pointer. A press and a release inside it make a tap ([handleTap]), or a
 * long tap when held [LONG_TAP_MS] or more ([handleLongTap]); a second pointer or a cancel drops the
 * press. With feedback enabled the pressed state shows on its skin, which is kept at its size
 * behind the content.
 */
open class RsButton(content: PictureView? = null) : Box(content) {
    /**
     * Fires with the [InteractionEvent] of each tap.
     */
    val onTap = Signal()
    private var skin: DisplayObject? = null
    private var feedbackEnabled = true
    private var pressed = false
    private var tracking = false
    private var downTime = 0L
    private var lastX = Float.NaN
    private var lastY = Float.NaN

    init {
        setInteractive(true)
    }

    fun getSkin(): DisplayObject? = skin

    fun setSkin(value: DisplayObject?) {
        val old = skin
        if (old === value) return
        if (old != null && old.parent === this) removeChild(old)
        skin = value
        if (value != null) addChildAt(value, 0)
        invalidate()
    }

    fun setFeedbackEnabled(value: Boolean) {
        feedbackEnabled = value
        if (!value) setPressed(false)
    }

    fun isFeedbackEnabled(): Boolean = feedbackEnabled

    fun isPressed(): Boolean = pressed

    /**
     * Shows or clears the pressed look.
     */
    fun setPressed(value: Boolean) {
        val v = value && feedbackEnabled
        if (pressed == v) return
        pressed = v
        (skin as? AlphaSkin)?.setPressed(v)
    }

    /**
     * Whether the last pointer event this button received was inside it.
     */
    fun isHit(): Boolean = !lastX.isNaN() && globalHitTest(lastX, lastY)

    override fun handleMotion(e: MotionEvent) {
        lastX = e.x
        lastY = e.y
        super.handleMotion(e)
    }

    override fun doMotion(e: MotionEvent) {
        if (e.getPointerCount() > 1 || e.isCancel()) {
            tracking = false
            setPressed(false)
            return
        }
        when {
            e.isDown() -> {
                tracking = true
                downTime = e.time
                setPressed(true)
                e.consumed = true
            }
            e.isMove() -> if (tracking) setPressed(isHit())
            e.isUp() -> {
                if (!tracking) return
                tracking = false
                setPressed(false)
                if (!isHit()) return
                val long = e.time - downTime >= LONG_TAP_MS
                val tap = InteractionEvent(if (long) InteractionEvent.LONG_TAP else InteractionEvent.TAP, e.x, e.y, e.time)
                tap.target = this
                if (long) handleLongTap(tap) else handleTap(tap)
                e.consumed = true
            }
        }
    }

    protected open fun handleTap(e: InteractionEvent) {
        onTap.dispatch(e)
    }

    protected open fun handleLongTap(e: InteractionEvent) {
        handleTap(e)
    }

    open fun getDebugName(): String = name ?: javaClass.simpleName

    override fun doLayout() {
        super.doLayout()
        when (val s = skin) {
            is Quad -> s.setSize(getWidth(), getHeight())
            is PictureView -> s.setSize(getWidth(), getHeight())
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        tracking = false
        setPressed(false)
    }

    companion object {
        const val LONG_TAP_MS = 500L
    }
}
