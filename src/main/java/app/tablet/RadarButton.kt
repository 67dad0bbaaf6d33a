/*
 * A round landscape button that opens the radar on click and shows either a map or a radar icon
 * for the selected location. When added to the stage it subscribes, on the main thread, to
 * location changes and remote config changes: location changes recompute the icon and remote
 * config changes recompute visibility. Both computations run on the main thread and post their
 * result to the button's own thread controller, where the apply methods do nothing once the button
 * is disposed. The first time the button becomes enabled, it may also start the radar preview
 * tutorial, at most once per instance.
 */
package app.tablet

import app.ui.scheme.BaseScreen
import app.landscape.LandscapeStage
import app.geolocation.GeoCodec
import app.geolocation.LocationInfoCache
import platform.Platform
import rs.core.event.EventData
import rs.core.event.EventListener
import app.ui.MapLayer
import rs.lib.mp.pixi.TextureImage
import store.StoreConfig
import analytics.Analytics
import app.tutorial.RadarPreviewTutorial
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

/**
 * Landscape button that opens the radar when tapped.
 */
class RadarButton(private val view: BaseScreen) : MapLayer() {
    private val mapIcon: TextureImage
    private val radarIcon: TextureImage
    /**
     * Written on the main thread by updateRadarEnabled and read later by applyVisibility on the
     * button's thread.
     */
    private var radarEnabled = false
    /**
     * Set once the preview tutorial has been started, so later remote config changes on this
     * instance do not start it again.
     */
    private var previewStarted = false
    private val locationListener: EventListener<EventData>
    private val refreshAction: () -> Unit
    private var skinName: String

    private fun onLocationChanged() {
        updateIcon()
    }

    private fun openRadar() {
        Analytics.logEvent("radar_button_action", null)
        AppOptions.markFeatureUsed("radarButton")
        this.view.getNavigator().openRadar()
    }

    private fun registerListeners() {
        if (this.isDisposed()) return
        val model = YoModel
        model.locationManager.onChange.subscribe(this.locationListener)
        model.remoteConfig.onChange.add(this.refreshAction)
        updateIcon()
        updateRadarEnabled()
    }

    private fun unregisterListeners() {
        val model = YoModel
        model.locationManager.onChange.unsubscribe(this.locationListener)
        model.remoteConfig.onChange.remove(this.refreshAction)
    }

    private fun updateIcon() {
        Platform.getMainThreadController().assertThread()
        val locationManager = YoModel.locationManager
        // The selected id must resolve to a location; a null result throws IllegalStateException.
        val location = locationManager.resolveId(locationManager.getSelectedId()) ?: error("Required value was null.")
        // The radar icon is chosen when cached info for the location has radar or its region is
        // supported by GeoCodec; no cached info means the map icon.
        val isDeferred =
            LocationInfoCache.get(location)?.let { info ->
                info.hasRadar() || GeoCodec.isSupported(info.getRegion())
            } ?: false
        getThreadController().post {
            applyIcon(isDeferred)
        }
    }

    private fun applyIcon(deferred: Boolean) {
        if (this.isDisposed()) return
        setIcon(if (deferred) radarIcon else mapIcon)
    }

    private fun updateRadarEnabled() {
        Platform.getMainThreadController().assertThread()
        val model = YoModel
        // Enabled only when the view mode is neither 3 nor 2, the store supports radar and both
        // remote config flags are true; any false check hides the button.
        val nextEnabled = view.getMode() != 3 && view.getMode() != 2 && StoreConfig.isRadarSupported() && model.remoteConfig.getBoolean("foreca_radar_enabled") && model.remoteConfig.getBoolean("show_radar_button")
        radarEnabled = nextEnabled
        // The radar preview starts once the button shows, until it is marked shown.
        if (nextEnabled && !previewStarted && !AppOptions.isShown("unlimitedRadar")) {
            previewStarted = true
            view.window.locationHelper.let { it.start(RadarPreviewTutorial(it)) }
        }
        getThreadController().post {
            applyVisibility()
        }
    }

    private fun applyVisibility() {
        if (this.isDisposed()) return
        setVisible(radarEnabled)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Platform.getMainThreadController().post {
            this.registerListeners()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Platform.getMainThreadController().post {
            this.unregisterListeners()
        }
    }

    /**
     * The click only queues openRadar on the main thread instead of opening it inside the click
     * handler.
     */
    override fun doClick() {
        Platform.getMainThreadController().post {
            openRadar()
        }
    }

    override fun getSkinName(): String = this.skinName

    override fun setSkinName(value: String) {
        skinName = value
    }

    init {
        mapIcon = LandscapeStage.getInstance().getIcons().get("ic_map_white_24dp")
        radarIcon = LandscapeStage.getInstance().getIcons().get("ic_radar_white_24dp")
        this.setInteractive(true)
        this.setHandCursor(true)
        this.setButtonSize(view.getMetrics().getButtonSize())
        this.setIcon(this.mapIcon)
        this.refreshAction = {
            updateRadarEnabled()
        }
        this.locationListener = object : EventListener<EventData> {
            override fun onEvent(value: EventData) {
                onLocationChanged()
            }
        }
        skinName = "round-button"
    }
}
