/*
 * Guides the user to tap the temperature indicator by showing a rotated finger sprite under it and
 * a centred hint label, while pulsing the inspector folder's alpha on a timer. start must run
 * once: it caches the indicator and folder, starts the timer, then creates the views. Listeners on
 * the moment, indicator, HUD, stage and active panel keep the finger positioned and visible only
 * when the hint applies. Tapping the folder logs completion, sets the tutorial-done option on the
 * main thread, and tears everything down in markDone, which ends by dispatching disposables.
 */
package app.tutorial

import analytics.Analytics
import app.tablet.getScale
import app.tablet.getUiManager
import app.ui.MapLayer
import app.ui.scheme.getTheme
import geom.Vector2 as Point
import header.HeaderPanel
import locale.AppFlags as I18n
import logging.AppLogger as ErrorReporter
import app.tablet.DisplayController.TimeSlider as ForecastPanel
import platform.Platform
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.core.time.Moment as TimeState
import rs.core.time.RsTimer as Timer
import yo.lib.mp.window.YoWindow as AppWindow
import yo.core.options.AppOptions
import kotlin.math.PI

class TutorialInspectorTouchController(private val window: AppWindow) {
    /**
     * Dispatched at the end of markDone so owners can react to teardown.
     */
    val disposables = Signal()
    private val inspectorChangedListener = object : EventListener<TimeState> {
        override fun onEvent(value: TimeState) {
            updateVisibility()
        }
    }

    private val stageListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            positionFinger()
        }
    }

    private val indicatorVisibleListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            positionFinger()
        }
    }

    private val indicatorChangeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateVisibility()
        }
    }

    private val folderListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            onTouchDone()
        }
    }

    private val stageSizeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            positionFinger()
        }
    }

    private val pointListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateVisibility()
        }
    }

    private val timerListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            // Pulses the folder alpha between 0.2 and 1 once per second
            var f = Math.abs((Platform.currentTimeMs() % 1000) / 1000F - 0.5F) * 0.8F * 2 + 0.2F
            inspectorFolder.setAlpha(f)
        }
    }

    private lateinit var indicator: HeaderPanel
    private lateinit var inspectorFolder: ForecastPanel
    private lateinit var fingerImage: DisplayObjectContainer
    /**
     * Holds TutorialScale.get(); the stage UI scale is multiplied in when the sprite's scale is
     * set.
     */
    private var fingerScale = 0F
    private lateinit var descriptionLabel: MapLayer
    private var started = false
    private lateinit var timer: Timer

    private fun onTouchDone() {
        Analytics.logEvent("tut_inspector_touch_done", null)
        // Only the option write is posted to the main thread; markDone runs immediately on the
        // current thread.
        Platform.mainThread().post {
            AppOptions.setInspectorTutorialDone(true)
        }
        markDone()
    }

    private fun markDone() {
        // Stops the timer and detaches every listener added in start and createViews, so that no
        // callback touches views after they are removed.
        timer.stop()
        timer.onTick.remove(timerListener)
        // Resets the alpha so the folder is not left dimmed mid-pulse.
        inspectorFolder.setAlpha(1F)
        val folderController = window.momentController.moment
        inspectorFolder.onTap.remove(folderListener)
        folderController.onChange.remove(inspectorChangedListener)
        val screen = window.glView
        val hud = screen.screen
        val stage = screen.stage
        hud.getOnResize().remove(stageListener)
        indicator.getOnLayout().remove(indicatorVisibleListener)
        indicator.onStateChange.remove(indicatorChangeListener)
        stage.onSizeChange.remove(stageSizeListener)
        screen.getPanelController().getActivePanel().onVisibilityChange.remove(pointListener)
        if (fingerImage.parent != null) {
            stage.removeChild(fingerImage)
        }
        if (descriptionLabel.parent != null) {
            descriptionLabel.requireParent().removeChild(descriptionLabel)
        }
        disposables.dispatch()
    }

    private fun positionFinger() {
        // Hidden finger or detached indicator means there is nothing to align to, so positioning
        // waits for a later layout, resize or visibility event.
        if (!fingerImage.isVisible) return
        if (indicator.parent == null) return
        val screen = window.glView
        val stage = screen.stage
        val hud = screen.screen
        val scale = stage.getUiManager().getScale()
        // Laying out first makes the indicator's x, y and size current before they are read.
        indicator.layout()
        var x = indicator.x

        // In right-to-left layouts the finger points at the indicator's right edge instead of its
        // left.
        if (I18n.isRtl) {
            x += indicator.width
        }
        val y = indicator.y + indicator.height + 2 * scale
        val globalPoint = Point(x, y)
        // The point goes from the indicator parent's space to global space and then into the
        // finger parent's space, because the two may sit in different containers.
        indicator.requireParent().localToGlobal(globalPoint, globalPoint)
        fingerImage.requireParent().globalToLocal(globalPoint, globalPoint)
        fingerImage.x = globalPoint.getCoords()[0]
        fingerImage.y = globalPoint.getCoords()[1]
        // The sprite is tilted 45 degrees, mirrored for right-to-left.
        fingerImage.setRotation(if (I18n.isRtl) -PI.toFloat() / 4 else PI.toFloat() / 4)
        descriptionLabel.validate()
        // The wrap width is the smaller of the viewport minus 10 units and 300 units: a 280-wide
        // viewport at scale 1 gives 270.
        val labelMaxWidth = Math.min(stage.getViewportWidth() - 10 * scale, 300 * scale)
        descriptionLabel.getTextField().setWrapWidth(labelMaxWidth)
        // Invalidating and validating again re-measures the label with the new wrap width before
        // its width is used to centre it.
        descriptionLabel.invalidate()
        descriptionLabel.validate()
        val len = stage.getViewportWidth()
        val dx = ((len - descriptionLabel.getWidth()) / 2).toInt()
        // The label sits below the top bar by 25 plus 50 scaled units; each part is truncated to
        // an integer separately.
        val dy = (hud.topBar.height + 25 * scale).toInt() + (50 * scale).toInt()
        descriptionLabel.setX(dx.toFloat())
        descriptionLabel.setY(dy.toFloat())
    }

    private fun createViews() {
        val screen = window.glView
        val hud = screen.screen
        val stage = screen.stage
        val scale = stage.getUiManager()
        val stageScale = scale.getScale()
        fingerScale = TutorialScale.get()
        // The finger sprite is created from the window's stage, which must exist at this point.
        val atlas = checkNotNull(window.stage)
        fingerImage = atlas.createSprite("finger")
        fingerImage.setPivotX(72F)
        fingerImage.setPivotY(0F)
        fingerImage.setScaleX(fingerScale * stageScale)
        fingerImage.setScaleY(fingerScale * stageScale)
        stage.addChild(fingerImage)
        descriptionLabel = MapLayer()
        descriptionLabel.setBackgroundStyle("alpha")
        descriptionLabel.setForegroundStyle("color")
        descriptionLabel.setInteractive(false)
        val f = scale.getTheme().getColor()
        descriptionLabel.setColor(f)
        val tf = hud.getFontStyle()
        descriptionLabel.setFontStyle(tf)
        hud.addChild(descriptionLabel)
        var s = I18n.translate("Tap the temperature to reveal weather information")
        descriptionLabel.setText(s)
        stage.onSizeChange.add(stageSizeListener)
        // Positioning runs before the listeners are added, so the finger starts aligned without
        // waiting for an event.
        positionFinger()
        hud.getOnResize().add(stageListener)
        indicator.getOnLayout().add(indicatorVisibleListener)
        indicator.onStateChange.add(indicatorChangeListener)
        screen.getPanelController().getActivePanel().onVisibilityChange.add(pointListener)
        // Brings visibility in line with the current state and starts or stops the pulse timer
        // accordingly.
        updateVisibility()
    }

    private fun updateVisibility() {
        val folderController = window.momentController.moment
        val screen = window.glView
        val hud = screen.screen
        val x = screen.getPanelController().getActivePanel()
        val forecastPanel = hud.getControls().getInspectorFolder()
        var visible = indicator.isActive()
        // The hint shows only while the indicator is active, the inspector folder is closed, the
        // moment is current and the active panel is hidden.
        visible = visible && !forecastPanel.isOpen() && folderController.isCurrent() && !x.isVisible
        // Acting only on a change avoids restarting the timer and repositioning on every event.
        if (fingerImage.isVisible != visible) {
            fingerImage.setVisible(visible)
            descriptionLabel.setVisible(visible)
            positionFinger()
            timer.setRunning(visible)
            if (!visible) {
                inspectorFolder.setAlpha(1F)
            }
        }
    }

    fun start() {
        // A repeated call is reported but not blocked; it proceeds and adds the listeners again.
        if (started) {
            ErrorReporter.report(IllegalStateException("TutorialInspectorTouchController.start() for the second time"))
        }
        started = true
        Analytics.logEvent("tut_inspector_touch_start", null)
        val hud = window.glView.screen
        indicator = hud.getControls().getTemperatureIndicator()
        window.momentController.moment.onChange.add(inspectorChangedListener)
        inspectorFolder = hud.getControls().getInspectorFolder()
        inspectorFolder.onTap.add(folderListener)
        // Indicator, folder and timer are assigned before createViews, because its positionFinger
        // and updateVisibility calls read them.
        timer = Timer(16L)
        timer.onTick.add(timerListener)
        timer.start()
        createViews()
    }
}
