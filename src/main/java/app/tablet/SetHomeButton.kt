package app.tablet

import app.ui.MapLayer
import app.ui.scheme.BaseScreen
import locale.AppFlags
import rs.core.event.Event

/**
 * The button is hidden while the current location is already home.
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

    private fun onLocationChange(event: Event) {
        updateHomeVisibility()
    }

    private fun updateHomeVisibility() {
        setVisible(!homeSettings.isHome)
    }

    val homeSettings get() = rootView.screen.controller.locationModel.location
}
