/*
 * Shows a tooltip pointing at the map layer that each subclass returns from target(), and
 * highlights that layer while the tooltip is up. onStart logs the optional analytics event and
 * posts showIfActive to the controller thread. show builds the tooltip and subscribes to target
 * changes, HUD resizes and stage actions. When the tooltip finishes, the tutorial is finished, and
 * onStop posts attach, which removes those same subscriptions, unhighlights the target and
 * disposes the tooltip.
 */
package app.tutorial

import analytics.Analytics
import rs.lib.mp.gl.ui.AlphaSkin
import app.tablet.getScale
import app.tablet.getUiManager
import app.ui.MapLayer
import geom.Vector2 as Point
import platform.Platform
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.ui.Tooltip
import yo.core.options.AppOptions

abstract class AbstractTooltipTutorial(host: TutorialHost) : Tutorial(host) {
    private val targetChangedListener = object : EventListener<MapLayer> {
        override fun onEvent(value: MapLayer) {
            tooltip.updatePosition()
        }
    }

    /**
     * Re-measures the target's global bounds whenever the HUD resizes; the stage check skips the
     * update once the tooltip is no longer on a stage.
     */
    private val stageListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val target  = target()
            val b = globalBounds(target)
            if (tooltip.stage != null) {
                tooltip.setTargetBounds(b)
            }
        }
    }

    private val helpListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The close reason is read before posting, so the main-thread task uses the value the
            // tooltip had when it finished; only reason 2 marks the help key as shown.
            val showHelp =  tooltip.closeReason == 2
            Platform.mainThread().post {
                if (showHelp) {
                    getHelpKey()?.let {
                        AppOptions.markShown(it)
                    }
                }
                // Guards against finishing a tutorial that has already stopped.
                if (isRunning) {
                    finish()
                }
            }
        }
    }

    private val stageResizeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            setDismissed(true)
        }
    }

    protected lateinit var tooltip: Tooltip

    private var dismissed = false
    private var tooltipText: String? = null
    private var helpKey: String? = null
    private var analyticsEvent: String? = null

    override fun onStart() {
        analyticsEvent?.let {
            Analytics.logEvent(it, null)
        }
        getController().getThread().post { showIfActive() }
    }

    protected abstract fun target(): MapLayer

    fun getHelpKey(): String? {
        return helpKey
    }

    /**
     * Needs both idleness and more than 5000 ms since the last activity: 6000 ms gives true,
     * exactly 5000 gives false.
     */
    val isIdleLongEnough: Boolean
        get() = isIdle && Platform.currentTimeMs() - lastActivityTime() > 5000

    protected fun setDismissed(dismissed: Boolean) {
        this.dismissed = dismissed
    }

    fun setTooltipText(value: String?) {
        tooltipText = value
    }

    fun setHelpKey(value: String?) {
        helpKey = value
    }

    fun setAnalyticsEvent(value: String?) {
        analyticsEvent = value
    }

    private fun attach() {
        // Returns early when show never ran, for example when the tutorial stopped before the
        // posted task, so there is nothing to unsubscribe or dispose.
        if (!this::tooltip.isInitialized) return
        val host = getHud()
        val target = target()
        target.onChange.remove(targetChangedListener)
        (target.getSkin() as AlphaSkin).unhighlight()
        host.getOnResize().remove(stageListener)
        host.stage?.getInteraction()?.let {
            it.getOnAction()?.remove(stageResizeListener)
        }
        tooltip.onFinish.remove(helpListener)
        tooltip.dispose()
    }

    private fun show() {
        val hud = getHud()
        val scale = hud.requireStage().getUiManager().getScale()
        val target = target()
        (target.getSkin() as AlphaSkin).highlight()
        tooltip = Tooltip("pointed")
        tooltip.onFinish.addOnce(helpListener)
        tooltip.setText(tooltipText)
        tooltip.setTimeoutMs(10000L)
        tooltip.setMaxWidth(250 * scale)
        tooltip.setTarget(target)
        tooltip.open()
        hud.addChild(tooltip)
        val b = globalBounds(target)
        tooltip.setTargetBounds(b)
        target.onChange.add(targetChangedListener)
        hud.getOnResize().add(stageListener)
        hud.requireStage().getInteraction().getOnAction().add(stageResizeListener)
    }

    /**
     * Converts the target's local origin to global coordinates, then keeps the rectangle's far
     * edge on screen. If it lies fully above or left of zero, it is shifted so that far edge sits
     * at zero: y -300 with height 100 gives a bottom of -200, so y becomes -100.
     */
    private fun globalBounds(target: MapLayer): Rectangle {
        var p = Point(0f, 0f)
        target.localToGlobal(p, p)
        var b = Rectangle(p.getCoords()[0], p.getCoords()[1], target.getWidth(), target.getHeight())
        if (b.y + b.height < 0) {
            b.y = 0 - b.height
        }
        if (b.x + b.width < 0) {
            b.x = 0 - b.width
        }
        return b
    }

    private fun showIfActive() {
        // show runs from a posted task, so the tutorial may already be finished when it runs.
        if (isFinished) return
        show()
    }

    override fun onStop() {
        super.onStop()
        getController().getThread().post { attach() }
    }
}
