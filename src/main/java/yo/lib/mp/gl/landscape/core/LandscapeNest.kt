package yo.lib.mp.gl.landscape.core

import app.landscape.tasks.Landscape
import app.landscape.tasks.LandscapeEvent
import context.LandscapeContext
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The container a screen shows its landscape in. It holds one landscape at a time: a new one is
 * attached and the old one detached and disposed. While the nest is started the landscape is
 * resumed and plays when [isPlay].
 */
class LandscapeNest(val context: LandscapeContext) : DisplayObjectContainer() {
    /**
     * Dispatches a [LandscapeSwitchEvent] after each switch.
     */
    val landscapeSwitchEvent = Signal()

    val onLandscapeChange: Signal
        get() = landscapeSwitchEvent

    /**
     * Dispatches a [LandscapeEvent].
     */
    val onLandscapeEvent = Signal()

    private var current: Landscape? = null

    /**
     * The pan mode of the landscape shown here.
     */
    val panController = PanController()

    val landscape: Landscape
        get() = checkNotNull(current) { "No landscape in the nest" }

    fun hasLandscape(): Boolean = current != null

    var isStarted = false
        private set

    var isPlay = true
        @JvmName("isPlayValue") get
        @JvmName("setPlayValue") set(value) {
            if (field == value) return
            field = value
            current?.isPlay = value && isStarted
        }

    fun setPlay(value: Boolean) {
        isPlay = value
    }

    /**
     * Shows the landscape (set up in this nest's context) in place of the current one.
     */
    fun setLandscape(value: Landscape) {
        threadController.checkThread()
        val old = current
        if (old === value) return
        if (old != null) {
            if (isStarted) old.onPause()
            old.isPlay = false
            if (old.isAttached) old.detach()
            removeChild(old)
            old.dispose()
        }
        current = value
        addChild(value)
        value.attach()
        if (isStarted) value.onResume()
        value.isPlay = isPlay && isStarted
        landscapeSwitchEvent.dispatch(LandscapeSwitchEvent(old, value))
        onLandscapeEvent.dispatch(LandscapeEvent(LandscapeEvent.SWITCH, value))
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        current?.let {
            it.onResume()
            it.isPlay = isPlay
        }
    }

    fun stop() {
        if (!isStarted) return
        isStarted = false
        current?.let {
            it.isPlay = false
            it.onPause()
        }
    }

    override fun doDispose() {
        stop()
        current?.let { if (it.isAttached) it.detach() }
        current = null
        super.doDispose()
    }
}
