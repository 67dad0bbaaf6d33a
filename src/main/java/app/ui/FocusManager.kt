package app.ui

import rs.core.event.SimpleSignal
import rs.core.time.RsTimer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.StationItem
import util.GeometryHelper
import kotlin.math.abs

/**
 * Moves keyboard focus among registered controls by arrow key, choosing the nearest world-visible
 * control in that direction, and hides the focus display after a period with no focus activity.
 */
open class FocusManager(private val host: ControlManager) {
    private var autoHideEnabled = false

    /**
     * When false, the auto-hide timer does not hide the focus.
     */
    private var focusTimerEnabled = true
    private val focusChangedEvent = SimpleSignal()
    private val navigationFailedEvent = SimpleSignal()
    private val focusVisibleChangedEvent = SimpleSignal()
    private val controls = ArrayList<PictureView>()
    private var autoHideDelay: Long = 30000
    private val autoHideTimer = RsTimer(autoHideDelay, 1)

    /**
     * The control currently holding keyboard focus.
     */
    private var focusedControl: PictureView? = null
    private var focusVisible = false

    /**
     * Control to focus first when nothing is focused.
     */
    private var lastFocusedControl: PictureView? = null

    private fun onAutoHideTimer(timer: RsTimer) {
        if (!focusTimerEnabled) return
        setFocusVisible(false)
    }

    private fun navigateFocus(e: KeyEvent) {
        val keyCode = e.getKeyCode()
        // The first navigation key press with nothing focused only picks a starting control:
        // lastFocusedControl if it is world-visible, otherwise the first world-visible registered
        // control.
        if (controls.isEmpty())
            return
        val focusedControl = focusedControl
        if (focusedControl == null) {
            var control = lastFocusedControl
            if (control == null || !control.isWorldVisible()) {
                control = controls.firstOrNull { it.isWorldVisible() }
            }
            this.focusedControl = control
            control?.setFocused(true)
            return
        }
        var dx = 0
        var dy = 0
        // D-pad key codes: 19 up, 20 down, 21 left, 22 right
        when (keyCode) {
            22 -> dx = 1
            21 -> dx = -1
            19 -> dy = -1
            20 -> dy = 1
        }
        val r0 = StationItem()
        val r1 = StationItem()

        // Both rectangles are converted to global coordinates so that controls under different
        // parents can be compared.
        r0.setTo(0f, 0f, focusedControl.getWidth(), focusedControl.getHeight())
        focusedControl.rectLocalToGlobal(r0, r0)
        var minDist = Long.MAX_VALUE.toFloat()
        var candidate: PictureView? = null
        // Controls that contain the focused control are excluded, so focus never moves to one of
        // its own containers.
        val controls = controls
            .filter { o -> !DisplayUtil.contains(o, focusedControl) }
        for (f in controls) {
            if (!f.isWorldVisible()) continue
            if (DisplayUtil.contains(f, focusedControl)) continue
            r1.setTo(0f, 0f, f.getWidth(), f.getHeight())
            f.rectLocalToGlobal(r1, r1)
            val dist: Float = when {
                // Going right measures from the middle of the focused control's right edge to the
                // middle of the candidate's left edge. For r0 = (0, 0, 100, 50) and r1 = (130, 0,
                // 80, 50), the points are (100, 25) and (130, 25).
                dx == 1 && r1.left() > r0.left() -> {
                    GeometryHelper.distance(
                        r0.right(),
                        r0.top() + r0.height() / 2,
                        r1.left(),
                        r1.top() + r1.height() / 2
                    )
                }

                dx == -1 && r1.right() < r0.right() -> {
                    GeometryHelper.distance(
                        r0.left(),
                        r0.top() + r0.height() / 2,
                        r1.right(),
                        r1.top() + r1.height() / 2
                    )
                }

                dy == 1 && r1.top() > r0.top() -> {
                    GeometryHelper.distance(
                        r0.left() + r0.width() / 2,
                        r0.bottom(),
                        r1.left() + r1.width() / 2,
                        r1.top()
                    )
                }

                dy == -1 && r1.bottom() < r0.bottom() -> {
                    GeometryHelper.distance(
                        r0.left() + r0.width() / 2,
                        r0.top(),
                        r1.left() + r1.width() / 2,
                        r1.bottom()
                    )
                }

                else -> Long.MAX_VALUE.toFloat()
            }

            // The comparison is strict, so on a tie the earlier registered control wins. A
            // maximum-distance score never beats the starting minDist.
            if (abs(dist) < minDist) {
                minDist = abs(dist)
                candidate = f
            }
        }
        if (candidate != null) {
            val aCandidate = candidate

            // Prefer the candidate's nearest focusable ancestor unless it contains the focused control
            val parent = aCandidate.ancestors()?.firstOrNull { it is PictureView && it.isFocusable() }
            if (parent is PictureView && !DisplayUtil.contains(
                    parent,
                    focusedControl
                )
            ) candidate = parent
        } else {
            // no candidate
            if (keyCode == 21 && e.getRepeatCount() == 0) {
                fireNavigationFailed()
            }
        }
        if (candidate == null) return

        // Repeated key events only move focus between siblings
        if (e.getRepeatCount() != 0 && candidate.parent != focusedControl.parent) return
        candidate.setFocused(true)
    }

    open fun clearControls() {
        controls.clear()
        // Detaching the listener stops the timer from hiding focus after the controls are cleared.
        if (autoHideTimer.onTick.hasListener(::onAutoHideTimer)) autoHideTimer.onTick.remove(::onAutoHideTimer)
    }

    fun setFocusedControl(g: PictureView?) {
        // Every call restarts the auto-hide countdown, even when the same control is passed in.
        autoHideTimer.reset()
        val prevFocusedControl = focusedControl
        if (prevFocusedControl === g) return
        if (prevFocusedControl != null) {
            // The field is cleared before the old control is told it lost focus, so code reacting
            // to that sees no focused control.
            focusedControl = null
            prevFocusedControl.setFocused(false)
        }
        focusedControl = g
        focusChangedEvent.dispatch()
    }

    /**
     * Returns the control currently holding keyboard focus, or null if none.
     */
    fun getFocusedControl(): PictureView? = focusedControl

    /** Dispatched after the focused control changes. */
    fun getFocusChangedEvent(): SimpleSignal {
        return focusChangedEvent
    }

    /**
     * Dispatched when focus visibility changes.
     */
    fun getFocusVisibleChangedEvent(): SimpleSignal {
        return focusVisibleChangedEvent
    }

    fun getNavigationFailedEvent(): SimpleSignal {
        return navigationFailedEvent
    }

    /**
     * True when the focus is shown.
     */
    fun isFocusVisible(): Boolean {
        return focusVisible
    }

    fun registerControl(control: PictureView, add: Boolean) {
        if (add) controls.add(control)
        else controls.remove(control)
    }

    /**
     * Handles a key event for spatial focus navigation.
     *
     * When a navigation key is pressed, the event is consumed
     * (returns true) and focus is moved internally.
     *
     * @param e the key event
     * @return true if the event was consumed by focus navigation.
     */
    fun handleKeyEvent(e: KeyEvent): Boolean {
        autoHideTimer.reset() // reset
        val keyCode = e.getKeyCode()
        // Only navigation keys with action 0 are consumed. Every other event returns false after
        // still restarting the auto-hide countdown.
        if (e.getAction() == 0 && KeyEvent.isNavigationKey(keyCode)) {
            navigateFocus(e)
            return true
        }
        return false
    }

    open fun fireNavigationFailed() {
        navigationFailedEvent.dispatch()
    }

    /**
     * @param value when enabled, the timer hides the focus
     */
    fun setAutoHideEnabled(value: Boolean) {
        if (autoHideEnabled == value) return
        autoHideEnabled = value
        // The listener is added or removed only when its presence differs from the requested
        // state, so it is never registered twice.
        if (value != autoHideTimer.onTick.hasListener(::onAutoHideTimer)) {
            if (value) autoHideTimer.onTick.add(::onAutoHideTimer)
            else autoHideTimer.onTick.remove(::onAutoHideTimer)
        }
    }

    /**
     * Sets the control to focus first when nothing is focused.
     */
    fun setLastFocusedControl(h: PictureView?) {
        lastFocusedControl = h
    }

    fun setFocusVisible(value: Boolean) {
        if (focusVisible == value) return
        focusVisible = value
        if (value) {
            // Showing focus restarts the countdown, so it stays visible for the full delay.
            autoHideTimer.reset()
            autoHideTimer.start()
        }
        focusVisibleChangedEvent.dispatch()
    }

    /**
     * @param value enabled by default
     */
    fun setFocusTimerEnabled(value: Boolean) {
        if (focusTimerEnabled == value) return
        focusTimerEnabled = value
        if (value) autoHideTimer.reset()
    }
}
