package app.tablet

import app.ui.MapLayer
import app.ui.scheme.BaseScreen
import layout.HorizontalLayout
import locale.AppFlags
import rs.core.time.Moment
import kotlin.math.floor

/**
 * The time bar under the forecast panel: the selected time of the window's moment ("Live" while
 * it follows the clock). A tap on it brings the moment back to live.
 */
class ToolbarPanel(private val view: BaseScreen) {
    val panel = HudContainer(HorizontalLayout())

    val radarPanel: HudContainer
        get() = panel

    val timeButton = MapLayer()

    private val moment: Moment
        get() = view.window.momentController.moment

    private val momentListener: (Any?) -> Unit = { update() }

    private val tapListener: (Any?) -> Unit = { resetSelection() }

    init {
        panel.name = "timeBar"
        (panel.getLayout() as HorizontalLayout).setAlign(2)
        timeButton.name = "time"
        timeButton.onClick.add(tapListener)
        panel.addChild(timeButton)
        moment.onChange.add(momentListener)
        update()
    }

    /**
     * Shows "Live" or the selected local time as HH:mm.
     */
    fun update() {
        val m = moment
        val text = if (m.isLive()) {
            AppFlags.translate("Live")
        } else {
            val hour = m.getHour()
            val h = floor(hour).toInt()
            val min = floor((hour - h) * 60f).toInt()
            String.format("%02d:%02d", h, min)
        }
        timeButton.label.setText(text)
        timeButton.isInteractive = !m.isLive()
        timeButton.invalidate()
        panel.invalidate()
    }

    /**
     * Brings the moment back to the live time.
     */
    fun resetSelection() {
        view.window.momentController.goLive()
    }

    fun dispose() {
        moment.onChange.remove(momentListener)
        timeButton.onClick.remove(tapListener)
    }
}
