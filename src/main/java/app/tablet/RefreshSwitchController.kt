package app.tablet

import app.ui.MapLayer
import locale.AppFlags

/**
 * The "Refresh" button in the middle of the screen while the selected location has no current
 * weather; a tap loads the weather again.
 */
class RefreshSwitchController(private val screen: MainScreen) {
    val button = MapLayer()

    private val tapListener: (Any?) -> Unit = {
        screen.view.settingsModel.dataModel.weather.load(true, 0L, true)
    }

    init {
        button.name = "refreshSwitch"
        button.isInteractive = true
        button.setFocusable(true)
        button.label.setText(AppFlags.translate("Refresh"))
        button.onClick.add(tapListener)
    }

    /**
     * Centres the button on [centerX] with its top at [top]; it shows only while the weather is
     * missing.
     */
    fun layout(centerX: Int, top: Float) {
        val location = screen.view.settingsModel.dataModel
        button.isVisible = location.findInfo() != null && location.weather.current.record == null
        if (!button.isVisible) return
        button.validate()
        button.x = centerX - button.getWidth() / 2f
        button.y = top + screen.baseUnit
    }

    fun dispose() {
        button.onClick.remove(tapListener)
    }
}
