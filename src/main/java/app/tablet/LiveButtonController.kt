/*
 * Manages a "LIVE" button inside a horizontal flow container, which slides in and out and returns
 * the weather timeline to live when tapped. Replay changes call refresh, and show() calls
 * updateVisibility directly. updateVisibility recomputes isVisibleAllowed and then either toggles
 * visibility at once (after show()) or slides the container to the X that computeX derives from
 * offsetX, via a tween created on the first move. Locale changes post refreshDeferred to the
 * screen's thread to re-translate and re-place the label. dispose detaches every listener added in
 * init and ends the tween.
 */
package app.tablet

import animation.Animation
import animation.PropertyTween
import features.FeatureToggles
import app.ui.ControlManager
import app.ui.MapLayer
import layout.HorizontalLayout
import locale.AppFlags
import platform.BuildFlags
import platform.Platform
import replay.ReplayEvent
import rs.core.event.EventListener
import rs.lib.mp.ui.RsFlowContainer
import tweens.TweenFactory

class LiveButtonController(private val screen: LandscapeHud) {
    val container: RsFlowContainer
    val liveButton: MapLayer = MapLayer()
    /**
     * The X tween for the container, null until the first animateTo creates it.
     */
    private var screen2: PropertyTween? = null
    /**
     * Holds the last result of isVisibleAllowed and decides which branch computeX uses; starting
     * at true means a first check that also finds the button allowed changes nothing.
     */
    var leftAligned = true
        private set
    /**
     * NaN never compares equal, so the first animateTo always gets past its guard.
     */
    private var targetX = Float.NaN
    private var disposed = false
    private val clickListener: EventListener<MapLayer>
    /**
     * Set by show() so that the next real visibility change is applied instantly instead of
     * animated.
     */
    private var visibilityPending = false
    private var offsetX = 0.0f
    private val stateListener: EventListener<ReplayEvent>
    private val pendingAction: () -> Unit
    private val tweenListener: Animation.Listener

    init {
        clickListener = object : EventListener<MapLayer> {
            override fun onEvent(value: MapLayer) {
                val weatherService = screen.getController().getWeatherService()
                weatherService.getView().getTimeBar().resetSelection()
                screen.getController().getWeatherModel().getTimeController().goLive()
                // On TV, a focused button hands focus to the header's default button after going
                // live.
                if (FeatureToggles.isTv() && liveButton.isFocused()) {
                    screen.getHeader().getDefaultFocusButton().setFocused(true)
                }
            }
        }
        stateListener = object : EventListener<ReplayEvent> {
            override fun onEvent(value: ReplayEvent) {
                refresh()
            }
        }
        // Locale changes re-layout the button on the screen's thread
        pendingAction = {
            screen.getThreadController().post(::refreshDeferred)
        }
        val stage = screen.getController().getWeatherModel()
        val columnSpacing = getStageInfo().getUnitSize()
        val layoutBuilder = HorizontalLayout()
        layoutBuilder.setAlign(2)
        // The gap between children is four unit sizes of the stage.
        layoutBuilder.setGap((columnSpacing * 4).toFloat())
        container = RsFlowContainer(layoutBuilder)

        // On TV the button starts hidden; the tween listener shows it when a slide starts and
        // leaves it visible only if it ends allowed.
        if (FeatureToggles.isTv()) {
            liveButton.setVisible(false)
        }
        liveButton.setName("yo-live-button")
        liveButton.setFeedbackEnabled(false)
        liveButton.applyDefaultLayout()
        liveButton.setSkin(screen.getButtonSkin())
        liveButton.onClick.add(clickListener)
        liveButton.getLabel().setText(AppFlags.translate("LIVE"))
        container.addChild(liveButton)
        stage.getReplayController().replay.onChange.add(stateListener)
        // Both adding and removing the locale listener are posted to the main thread, so they run
        // in posting order.
        Platform.getMainThreadController().post { AppFlags.onLocaleChange.addListener(pendingAction) }
        tweenListener = object : Animation.Listener {
            override fun onAnimationCancel(animator: Animation) {
            }

            override fun onAnimationEnd(animator: Animation) {
                if (FeatureToggles.isTv()) {
                    liveButton.setVisible(leftAligned)
                }
                container.invalidate()
            }

            override fun onAnimationRepeat(animator: Animation) {
            }

            override fun onAnimationStart(animator: Animation) {
                if (FeatureToggles.isTv()) {
                    liveButton.setVisible(true)
                }
                container.invalidate()
            }
        }
    }

    fun show() {
        visibilityPending = true
        updateVisibility()
    }

    fun dispose() {
        disposed = true
        Platform.getMainThreadController().post { AppFlags.onLocaleChange.removeListener(pendingAction) }
        liveButton.onClick.remove(clickListener)
        val weatherStage = screen.getController().getWeatherModel()
        weatherStage.getReplayController().replay.onChange.remove(stateListener)
        // Only ends a tween if one was ever created.
        screen2?.end()
    }

    // Mirrored for right-to-left locales
    private fun computeX(): Float {
        if (AppFlags.isRtl) {
            return if (leftAligned) {
                offsetX - screen.sideMargin - liveButton.getWidth()
            } else {
                offsetX
            }
        } else {
            return if (leftAligned) {
                offsetX + screen.sideMargin
            } else {
                offsetX - liveButton.getWidth()
            }
        }
    }

    fun setOffsetX(x: Float) {
        // An unchanged offset skips repositioning.
        if (offsetX == x) {
            return
        }
        offsetX = x
        container.setX(computeX())
    }

    private fun getStageInfo(): ControlManager {
        return screen.requireStage().getControlManager()
    }

    private fun isVisibleAllowed(): Boolean {
        val replayManager = screen.getController().getWeatherModel().getReplayController().replay
        val stage = screen.getController().getWeatherModel().getTimeController()
        // Screen mode 2 rules the button out.
        val liveReplayRequested = screen.getScreenMode() != 2
        return !replayManager.isActive() && !stage.isLiveTransitionPending() && liveReplayRequested && !BuildFlags.liveDisabled
    }

    private fun updateVisibility() {
        val nextVisible = isVisibleAllowed()
        // With no change nothing happens, so a pending show() stays pending until the state
        // actually flips.
        if (leftAligned == nextVisible) {
            return
        }
        leftAligned = nextVisible
        screen.requestLayout()
        if (visibilityPending) {
            liveButton.setVisible(nextVisible)
            visibilityPending = false
        } else {
            // Hiding drops focusability before sliding away; showing animates only once the button
            // is attached to a parent.
            if (!nextVisible) {
                liveButton.setFocusable(false)
                animateTo(computeX())
            } else {
                liveButton.setFocusable(true)
                if (liveButton.parent != null) {
                    animateTo(computeX())
                }
            }
        }
    }

    fun refresh() {
        updateVisibility()
    }

    /**
     * Equal targets are ignored, so repeated calls do not restart a running slide.
     */
    private fun animateTo(targetX: Float) {
        if (this.targetX == targetX) {
            return
        }
        this.targetX = targetX
        val tweenOrNull = screen2
        // The first move places the container directly, later moves animate
        if (tweenOrNull == null) {
            // The 500 ms tween is created here but not started until the next move.
            val fadeTween = TweenFactory.forX(container)
            fadeTween.setDuration(500L)
            container.setX(targetX)
            fadeTween.addListener(tweenListener)
            screen2 = fadeTween
        } else {
            tweenOrNull.setTargetValue(targetX)
            // A running slide is cancelled and restarted so it heads for the new target.
            if (tweenOrNull.isRunning()) {
                tweenOrNull.cancel()
            }
            tweenOrNull.start()
        }
    }

    private fun refreshDeferred() {
        liveButton.getLabel().setText(AppFlags.translate("LIVE"))
        liveButton.invalidate()
        // Validating after the text change updates the width that computeX subtracts.
        liveButton.validate()
        liveButton.setFocusable(leftAligned)
        container.setX(computeX())
    }
}
