/*
 * Hosts a header panel above a LandscapeActionsBar in one vertical container and joins them to the
 * current landscape. The category, read from the landscape info on a switch, picks which actions
 * the bar shows. The panel follows option changes, landscape switches and the landscape's tick
 * signal, and each of these rebuilds the buttons or rechecks visibility. A chosen action is sent
 * as an event with its category, passed to the landscape as "category/id", and logged to
 * analytics.
 */
package landscape.actions

import analytics.Analytics as MetricsLogger
import features.FeatureToggles
import app.tablet.MainScreen as AppScreen
import app.tablet.getMode
import app.tablet.getScale
import app.tablet.getUiManager
import app.tutorial.createSprite
import app.tablet.LandscapeHud
import layout.VerticalLayout
import platform.Platform
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.lib.mp.ui.FocusPanel
import rs.lib.mp.ui.LayoutContainer
import app.landscape.tasks.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeSwitchEvent
import app.landscape.tasks.ViewportPanel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeActions
import yo.lib.mp.model.landscape.ui.LandscapeAction
import kotlin.math.floor

open class LandscapeActionsPanel(val screen: AppScreen) : FocusPanel() {
    private val actionSelectedEvent = EventSignal()
    private val verticalContainer = LayoutContainer(VerticalLayout().apply { setGap(7) }).apply { name = "verticalContainer" }
    /**
     * Both children are created lazily, on first use, which doInit triggers when it adds them to
     * the container.
     */
    private val actionsPanel: LandscapeActionsBar by lazy { createActionsPanel() }
    private val panel: LandscapeActionPanel by lazy { createHeader() }
    val landscapeActions: LandscapeActions
        get() = landscape.requireInfo().manifest.requireActions
    private val model: ViewportPanel
        get() = screen.getViewModel()
    private var updatePending: Boolean = false
    /**
     * Scales with the UI: a stage scale of 2 gives 8.
     */
    val padding: Float
        get() = 4 * stageScale
    val stageScale: Float
        get() = screen.requireStage().getUiManager().getScale()
    val landscape: Landscape
        get() = model.landscape
    var categoryId: String = MAIN_CATEGORY
        set(value) {
            if (field != value) {
                field = value
                if (stage != null) {
                    panel.updateSelection()
                    actionsPanel.rebuildActions()
                }
            }
        }

    private val panelName: String = "LandscapeActionsPanel"
    private val screenSettings
        get() = (screen as LandscapeHud).getDisplaySettings()
    private val reloadListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            handleReloadRequest();
        }
    }

    init {
        name = "landscapeActionsContainer"
    }

    private fun onAvailableActionsChange() {
        actionsPanel.rebuildActions()
    }

    private fun onLandscapeSwitch(e: Event) {
        handleLandscapeSwitch(e)
    }

    private fun handleReloadRequest() {
        scheduleReload()
    }

    private fun createActionsPanel() = LandscapeActionsBar(this)
    private fun createHeader() = LandscapeActionPanel(this)

    fun createButton(imageName: String, scale: Float = 1.2f): PaidActionButton {
        val button = PaidActionButton()
        button.setSelectable(true)

        val spriteFactory = landscape.getSpriteFactory()
        button.setStyleName("transparent-round-button")
        val image = spriteFactory.createSprite(imageName)
        // Icon scale 0.4, or 0.6 on TV or large screens, times stage scale and the scale argument.
        // Stage scale 2 with the default 1.2 gives 0.96.
        image.scale = 0.4f * stageScale
        val flags = FeatureToggles
        if (flags.isTv() || flags.isLargeScreen()) {
            image.scale = 0.6f * stageScale
        }
        image.scale = image.scale * scale
        button.setIcon(image);
        button.applyStyle()
        // Button side is rounded down: 36 × 2 × 1.2 = 86.4 becomes 86, and the large-screen or TV
        // factor 1.6 then gives 137.
        var size = floor((36f * stageScale * scale).toDouble()).toFloat()
        if (flags.isLargeScreen()) {
            size = floor((size * 1.6f).toDouble()).toFloat()
        } else if (flags.isTv()) {
            size = floor((size * 1.6f).toDouble()).toFloat()
        }
        button.setMinWidth(size)
        button.setMinHeight(size)
        button.setName(imageName)
        button.setPadding(padding)
        return button
    }

    private fun unsubscribeOptions() {
        YoModel.options.onChange.remove(reloadListener)
    }

    /**
     * The reload is queued first, so updatePending is set before any option change arrives.
     */
    private fun subscribeOptionsAndReload() {
        scheduleReload()
        YoModel.options.onChange.add(reloadListener)
    }

    override fun setFocused(value: Boolean) {
        if (isFocused() == value) return
        if (!value) {
            super.setFocused(false)
        }
        else {
            actionsPanel.setFocused(true)
        }
        invalidate()
    }

    override fun isFocused(): Boolean {
        return super.isFocused()
    }

    fun notifyActionSelected(action: LandscapeAction) {
        val actionId = categoryId + "/" + action.id
        // Listeners receive the category and action as a pair, while the landscape and analytics
        // receive the joined id.
        actionSelectedEvent.dispatch(Pair(categoryId, action))
        landscape.handleAction(actionId)
        val params = mutableMapOf<String, String>()
        params["id"] = actionId
        MetricsLogger.logEvent("land_action", params)
    }

    fun setMaxColumnCount(maxColumnCount: Int) {
        actionsPanel.maxColumnCount = maxColumnCount
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    override fun setVisible(value: Boolean) {
        // Skipping unchanged values means the screen is asked to lay out again only when
        // visibility really flips.
        if (super.isVisible() == value) return
        super.setVisible(value)
        screen.requestLayout()
    }

    override fun getKey(): String {
        return panelName
    }

    override fun doDispose() {
        // The options subscription is posted from doInit, so removal is posted only for a panel
        // that was initialized.
        if (this.isInitialized()) {
            Platform.getMainThreadController().post { this.unsubscribeOptions() }
        }
    }

    override fun doInit() {
        interactive = true
        setSelectable(false)
        setFocusable(true)
        verticalContainer.addChild(panel)
        verticalContainer.addChild(actionsPanel)
        setContent(verticalContainer)
        // Subscribing is deferred to the main thread and also queues the first visibility check.
        Platform.getMainThreadController().post { this.subscribeOptionsAndReload() }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        panel.populateButtons()
        actionsPanel.rebuildActions()
        model.onLandscapeChange.add(::onLandscapeSwitch)
        // Each tick of the landscape rebuilds the buttons, so changes in availability and lock
        // state show up.
        landscape.tickSignal.add(::onAvailableActionsChange)
    }

    override fun doStageRemoved() {
        model.onLandscapeChange.remove(::onLandscapeSwitch)
        landscape.tickSignal.remove(::onAvailableActionsChange)
    }

    private fun scheduleReload() {
        // updateVisibility keeps the panel hidden until this flag is set.
        updatePending = true;
        threadController.post {
            this.updateVisibilityDeferred()
        }
    }

    private fun updateVisibilityDeferred() {
        updateVisibility()
    }

    private fun handleLandscapeSwitch(e: Event) {
        e as LandscapeSwitchEvent
        // Moves the tick subscription from the old landscape to the new one, so only the current
        // landscape drives rebuilds.
        e.oldLandscape?.tickSignal?.remove(::onAvailableActionsChange)
        e.newLandscape?.tickSignal?.add(::onAvailableActionsChange)
        updateVisibility()
        // A hidden panel keeps its old category and buttons until the next switch.
        if (!isVisible()) return
        // Setting the category rebuilds only when it changes; the calls below rebuild anyway, so
        // the buttons always match the new landscape.
        categoryId = landscape.requireInfo().getString("categoryId", landscapeActions.defaultCategoryId)
        panel.populateButtons()
        actionsPanel.rebuildActions()
    }

    protected open fun updateVisibility() {
        val info = landscape.info
        // Visible only after a reload has been scheduled and the landscape manifest lists actions;
        // a missing info counts as no actions.
        val supports = if (updatePending) info?.manifest?.actions != null else false
        setVisible(supports)

        val screen = screen
        if (screen is LandscapeHud) {
            // On a LandscapeHud the panel also needs view mode 0 and a display mode other than 2.
            setVisible(isVisible() && screen.viewMode == 0 && screenSettings.getMode() != 2)
        }
    }

    companion object {
        const val MAIN_CATEGORY = "main"
    }
}
