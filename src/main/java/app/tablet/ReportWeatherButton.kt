/*
 * A round report-weather button whose visibility depends on model state and the stage orientation.
 * On stage add it computes visibility and subscribes to location and option changes on the model
 * thread, and subscribes to orientation changes directly. Stage removal undoes both.
 * computeVisibility runs on the model thread and hands its result to the button's thread through
 * pendingVisible and visibleFlag, where updateVisibility combines it with the landscape-only rule.
 * A click posts the report action to the model thread.
 */
package app.tablet

import analytics.Analytics
import app.ui.MapLayer
import app.ui.scheme.BaseScreen
import appcore.AppContext
import features.FeatureToggles
import platform.Platform
import rs.core.event.EventListener
import rs.core.event.ValueEvent
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

class ReportWeatherButton(private val rootView: BaseScreen) : MapLayer() {
    private val locationListener: EventListener<ValueEvent>
    private val optionsListener: EventListener<Any?>
    private var visibleFlag = false
    private var pendingVisible = false

    init {
        setFocusable(true)
        setIcon(AppContext.get().iconAtlas.getIcon("report_weather"))
        setSkin(rootView.screen.skin)

        locationListener = object : EventListener<ValueEvent> {
            override fun onEvent(value: ValueEvent) {
                computeVisibility()
            }
        }
        optionsListener = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                computeVisibility()
            }
        }
    }

    private var buttonName: String? = "round-button"

    override fun doClick() {
        Platform.modelThread().post {
            reportWeather()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Platform.modelThread().post {
            // The button may be disposed before this posted block runs, and in that case it
            // neither computes nor subscribes.
            if (isDisposed) return@post

            computeVisibility()

            val locationManager = YoModel.locationManager
            locationManager.onChange.add(locationListener)
            val optionsManager = YoModel.options.onChange
            optionsManager.add(optionsListener)
        }

        requireStage().orientationChanged.subscribe(this::onOrientationChange)
    }

    private fun onOrientationChange(event: Any) {
        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().orientationChanged.unsubscribe(this::onOrientationChange)
        Platform.modelThread().post {
            val locationManager = YoModel.locationManager
            locationManager.onChange.remove(locationListener)
            val optionsManager = YoModel.options.onChange
            optionsManager.remove(optionsListener)
        }
    }

    override fun getStyleName(): String? = buttonName

    override fun setStyleName(value: String?) {
        buttonName = value
    }

    private fun computeVisibility() {
        Platform.modelThread().assertThread()

        val locationId = YoModel.locationManager.selectedId
        // For example, displayScale 1, the feature enabled and selected id #home give true.
        // displayScale 2 or 3 gives false regardless of the rest.
        pendingVisible =
            rootView.displayScale != 3 &&
            rootView.displayScale != 2 &&
            FeatureToggles.isReportWeatherEnabled() &&
            locationId == "#home"
        threadController.post {
            if (isDisposed) return@post
            visibleFlag = pendingVisible
            updateVisibility()
        }
    }

    private fun updateVisibility() {
        // With visibleFlag true and isLandscapeOnly true, the button shows only while the stage is
        // in landscape. Orientation changes rerun this check without going back to the model
        // thread.
        setVisible(visibleFlag && (!FeatureToggles.isLandscapeOnly() || requireStage().isLandscape()))
    }

    /**
     * Logs the analytics event and records the feature use before opening the screen settings.
     */
    private fun reportWeather() {
        Analytics.logEvent(
            "ugc_weather_button_action",
            null
        )
        AppOptions.onFeatureUsed("reportWeatherButton")
        rootView.screenSettings.open()
    }
}
