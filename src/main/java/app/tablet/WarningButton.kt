/*
 * Shows a round landscape button for the current location's alert report, choosing its visibility,
 * its icon and a level-based tint of a small corner dot or of the whole background. Report changes
 * and alert service changes, registered on the main thread when the button joins the stage, post
 * the report's level to the button's thread controller. There, applyAlertLevel reruns
 * updateAlertState only when that level differs. The alert feed listener, added directly, updates
 * the state at once and also schedules a level refresh. Clicking runs clickAction, which by
 * default opens one alert or the alert list.
 */
package app.tablet

import alerts.AlertService
import alerts.AlertSeverity
import app.ui.scheme.BaseScreen
import locale.AppFlags
import app.landscape.LandscapeStage
import location.Location
import platform.Platform
import rs.core.event.ChangeEvent
import rs.core.event.EventListener
import rs.lib.mp.gl.ui.AlphaSkin
import app.ui.MapLayer
import rs.lib.mp.pixi.CircleShape as Circle
import store.StoreConfig
import analytics.Analytics
import logging.AppLogger
import warnings.Alert
import warnings.AlertReport
import weather.AlertFeed
import weather.LocationWeather
import yo.lib.mp.model.YoModel

/**
 * Landscape button that opens the alerts of the current location.
 * Its visibility and look follow the current [AlertReport] and its alert level.
 */
class WarningButton(private val view: BaseScreen) : MapLayer() {
    /**
     * When true, the button also stays hidden until a level other than "unknown" has been applied.
     */
    private var requireKnownAlert = false
    private var transparentBackground = false
    private val backgroundShape: Circle
    private var alertsEnabled = true
    private val highlightShape: Circle
    var clickAction: () -> Unit
    /**
     * Last level applied on the button's thread; it is "unknown" when there is no report or the
     * report has no level.
     */
    private var alertLevel = "unknown"
    private val alertsListener: (ChangeEvent) -> Unit
    private val optionsListener: EventListener<Any?>
    private val reportListener: (AlertReport?) -> Unit
    private val refreshAction: () -> Unit
    private var skinName: String

    private fun updateAlertState() {
        val p = this.viewModel().getInfo()
        val agg = this.getAlertReport()
        val source = agg?.getProvider()?.getId()
        val hydromet = source == "gidromet"
        // For a "gidromet" report, the flag below is false, keeping the button visible, only when
        // the location is domestic or the locale regional and the language is not "uk"; any other
        // combination hides it.
        val isUkraine = p.isDomestic() || AppFlags.isRegionalLocale()
        val ukUser = AppFlags.getLanguage() == "uk"
        // The button stays hidden for this provider unless the locale allows it
        val showForecastAlertButton = hydromet && (!isUkraine || ukUser)

        val report = this.getAlertReport()
        // Visibility is narrowed in three steps: support and a report, then a known level if
        // required, then alertsEnabled; each later step can only turn it off.
        setVisible(StoreConfig.isAlertsSupported() && report != null && !showForecastAlertButton)
        if (this.requireKnownAlert) {
            setVisible(isVisible() && alertLevel != "unknown")
        }
        setVisible(isVisible() && alertsEnabled)
        // Icon and tint change only for a visible button with at least one alert; otherwise the
        // previous icon stays.
        if (isVisible() && report != null && !report.getAlerts().isEmpty()) {
            val icon = report.getIcon()
            // A missing icon, or an icon id not found among the stage icons, is logged with its id
            // and the alert count and falls back to info_outline.
            val texture = icon?.let { LandscapeStage.getInstance().getIcons().find(it.getId()) } ?: run {
                AppLogger.putString("iconId", icon?.getId())
                AppLogger.putInt("alertReport.size", report.getAlerts().size)
                AppLogger.report(IllegalStateException("icon missing"))
                LandscapeStage.getInstance().getIcons().get("info_outline")
            }
            setIcon(texture)
            val skin = getSkin() as AlphaSkin
            if (icon != null) {
                val bg = backgroundShape
                // The corner dot shows for levels ranked above "minor" and is reset to half-opaque
                // white before any level tint is applied below.
                bg.setVisible(isMinorAlert())
                bg.setAlpha(0.5f)
                bg.setColor(0xFFFFFF)
                highlightShape.setVisible(false)
                skin.setColorKey("backgroundColor")
                // With a transparent background the skin alpha is forced to 0; otherwise it
                // follows the backgroundAlpha key.
                if (transparentBackground) {
                    skin.setAlphaKey(null)
                    skin.setBackgroundAlpha(0F)
                } else {
                    skin.setAlphaKey("backgroundAlpha")
                }
                if (alertLevel != "unknown" && AlertSeverity.isHighlighted(alertLevel)) {
                    // At "extreme" the whole button background takes the color instead of the dot;
                    // other highlighted levels color the dot and show the highlight circle.
                    if (alertLevel == "extreme") {
                        bg.setVisible(false)
                        skin.setColorKey(null)
                        skin.setAlphaKey("backgroundAlpha")
                        skin.setBackgroundColor(0xAF1900)
                        skin.setBackgroundAlpha(Float.NaN)
                    } else {
                        bg.setColor(0xAF1900)
                        highlightShape.setVisible(true)
                    }
                }
            }
        }
    }

    private fun requestAlertDetail() {
        // The location id is captured at click time and must be non-null; the navigation itself is
        // posted to the main thread.
        val locationId = checkNotNull(view.getContext().getLocation().getId())
        Platform.getMainThreadController().post {
            openAlertDetail(locationId)
        }
    }

    private fun openAlertDetail(locationId: String) {
        // Exactly one alert opens that alert directly, and zero or several open the list; a
        // missing report at this point throws IllegalStateException.
        val report = getAlertReport() ?: error("Required value was null.")
        Analytics.logEvent("alert_button_action", null)
        if (report.getAlerts().size == 1) {
            val alertData = report.getAlerts()[0] as Alert
            view.getNavigator().openAlert(locationId, alertData.getId())
        } else {
            view.getNavigator().openAlerts(locationId)
        }
    }

    private fun registerListeners(weather: LocationWeather) {
        if (this.isDisposed()) return
        YoModel.options.onChange.subscribe(this.optionsListener)
        AlertService.getState().onChange.add(this.refreshAction)
        weather.onReportChange().add(this.reportListener)
        scheduleAlertRefresh()
    }

    private fun unregisterListeners(weather: LocationWeather) {
        YoModel.options.onChange.unsubscribe(this.optionsListener)
        AlertService.getState().onChange.remove(this.refreshAction)
        weather.onReportChange().detach(this.reportListener)
    }

    private fun getAlertFeed(): AlertFeed = viewModel().weather.alertFeed

    private fun scheduleAlertRefresh() {
        val level = viewModel().weather.getAlertReport()?.getLevel() ?: "unknown"
        getThreadController().post {
            applyAlertLevel(level)
        }
    }

    private fun applyAlertLevel(nextLevel: String) {
        if (this.isDisposed()) return
        // An unchanged level stops here, so updateAlertState reruns only on a real level change or
        // through its direct callers.
        if (this.alertLevel == nextLevel) return
        this.alertLevel = nextLevel
        this.updateAlertState()
    }

    private fun refresh() {
        scheduleAlertRefresh()
    }

    /**
     * Alert feed changes update the state right away with the current level and also queue a level
     * refresh through the main thread.
     */
    private fun onSettingsChanged(e: ChangeEvent) {
        Platform.getMainThreadController().post {
            refreshDeferred()
        }
        updateAlertState()
    }

    private fun refreshDeferred() {
        scheduleAlertRefresh()
    }

    private fun onAlertReportChanged(g: AlertReport?) {
        scheduleAlertRefresh()
    }

    /**
     * Unlike the other two setters this one reapplies the state at once; setRequireKnownAlert and
     * setTransparentBackground take effect on the next updateAlertState.
     */
    fun setAlertsEnabled(value: Boolean) {
        if (this.alertsEnabled == value) return
        alertsEnabled = value
        updateAlertState()
    }

    fun setRequireKnownAlert(value: Boolean) {
        requireKnownAlert = value
    }

    fun setTransparentBackground(value: Boolean) {
        transparentBackground = value
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The weather object is captured now, so the posted register and unregister calls act on
        // the same object even if the location changes before the post runs.
        val model = viewModel().weather
        Platform.getMainThreadController().post {
            this.registerListeners(model)
        }
        getAlertFeed().onChange.add(alertsListener)
        updateAlertState()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val model = viewModel().weather
        Platform.getMainThreadController().post {
            this.unregisterListeners(model)
        }
        getAlertFeed().onChange.detach(alertsListener)
    }

    override fun doClick() {
        Analytics.logEvent("landscape_button_action", null)
        clickAction.invoke()
    }

    override fun doLayout() {
        super.doLayout()
        val background = backgroundShape
        if (background.isVisible()) {
            // The dot sits at the top-right corner: with radius 4 and width 40 its center lands at
            // (36, 4), and the highlight follows it only while both are visible.
            background.setX(getWidth() - background.getRadius())
            background.setY(background.getRadius())
            val highlight = highlightShape
            if (highlight.isVisible()) {
                highlight.setX(background.getX())
                highlight.setY(background.getY())
            }
        }
    }

    override fun getSkinName(): String = this.skinName

    fun viewModel(): Location = this.view.getContext().getLocation()

    fun getAlertReport(): AlertReport? = this.viewModel().weather.getAlertReport()

    fun isMinorAlert(): Boolean = AlertSeverity.compare(this.alertLevel, "minor") > 0

    override fun setSkinName(value: String) {
        skinName = value
    }

    init {
        val background = Circle()
        background.setColor(0xFFFFFF)
        background.setAlpha(0.5F)
        this.backgroundShape = background
        val highlight = Circle()
        highlight.setColor(0xFFFFFF)
        highlight.setAlpha(0.8F)
        this.highlightShape = highlight
        clickAction = {
            requestAlertDetail()
        }
        val density = view.getStage().getUiManager().getDensity()
        name = "warningButton"
        setInteractive(true)
        setHandCursor(true)
        setIconCentered(true)
        this.setIcon(LandscapeStage.getInstance().getIcons().get("info_outline"))
        this.setButtonSize(view.getMetrics().getButtonSize())
        // The highlight is one density unit larger than the dot and is added first, so it draws as
        // a rim behind it.
        highlight.setRadius(5F * density)
        addChild(highlight)
        background.setRadius(4F * density)
        addChild(background)
        alertsListener = { event: ChangeEvent ->
            onSettingsChanged(event)
        }
        optionsListener = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                getThreadController().post {
                    if (isDisposed()) return@post
                }
            }
        }
        reportListener = { event: AlertReport? ->
            onAlertReportChanged(event)
        }
        refreshAction = {
            refresh()
        }
        skinName = "round-button"
    }
}
