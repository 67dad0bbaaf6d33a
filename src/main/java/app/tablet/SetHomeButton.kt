package app.tablet

import app.ui.MapLayer
import app.ui.scheme.BaseScreen
import locale.AppFlags
import platform.Platform
import rs.core.event.Event
import yo.core.location.LocationKeys
import yo.lib.mp.model.YoModel

/**
 * The button is hidden while the current location is already home; a tap makes it home.
 */
class SetHomeButton(private val rootView: BaseScreen) : MapLayer() {

    init {
        isInteractive = true
        setSelectable(true)
        setFocusable(true)
        name = "tv-button"
        applyStyle()
        label.setText(AppFlags.translate("Set as Home"))
    }

    override fun doStageAdded() {
        super.doStageAdded()

        // Sets the initial state, because the subscription only reports later changes.
        updateHomeVisibility()

        homeSettings.onChange.subscribe(this::onLocationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()

        // Uses the same bound method reference that doStageAdded subscribed.
        homeSettings.onChange.unsubscribe(this::onLocationChange)
    }

    /**
     * Makes the shown location home and selects home, on the model thread, and saves it.
     */
    override fun doClick() {
        val id = homeSettings.resolvedId
        Platform.modelThread().post {
            val locationManager = YoModel.locationManager
            locationManager.fixedHome = id
            locationManager.setLocation(LocationKeys.HOME, true)
            locationManager.save()
        }
    }

    private fun onLocationChange(event: Event) {
        updateHomeVisibility()
    }

    private fun updateHomeVisibility() {
        setVisible(!homeSettings.isHome)
        // The column lays out its visible children only, so it is laid out again.
        invalidate()
    }

    val homeSettings get() = rootView.screen.controller.locationModel.location
}
