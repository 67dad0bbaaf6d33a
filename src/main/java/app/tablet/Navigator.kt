package app.tablet

import app.ui.MapLayer
import layout.HorizontalLayout
import locale.AppFlags
import rs.core.event.Signal
import rs.core.time.Moment
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Where the HUD controls lead. Each request to open another screen (radar, alerts, location
 * search, menu...) is recorded in [requests] and dispatched on [onRequest] as its target string,
 * e.g. "alert:locationId:alertId".
 *
 * It also owns the day navigator [panel] of the HUD: back and forward buttons around the selected
 * day, which move [dayOffset] (0 is today) and the window's moment to that day at the same local
 * time; today is live, and a moment that goes live brings the navigator back to today.
 */
class Navigator(private val screen: MainScreen) {
    val onRequest = Signal()
    val requests = ArrayList<String>()

    var dayOffset = 0
        private set

    val panel = NavigatorPanel()

    val sunBar: NavigatorPanel
        get() = panel

    val sunBarHolder: NavigatorPanel
        get() = panel

    fun open(target: String) {
        requests.add(target)
        onRequest.dispatch(target)
    }

    fun openRadar() = open("radar")

    fun openAlerts(locationId: String?) = open("alerts:$locationId")

    fun openAlert(locationId: String?, alertId: String?) = open("alert:$locationId:$alertId")

    fun openLocationSearch() = open("locationSearch")

    fun openMenu() = open("menu")

    fun openLandscapes() = open("landscapes")

    /**
     * Opens the landscape's actions: their panel shows across the bottom of the screen.
     */
    fun openLandscapeActions() {
        open("landscapeActions")
        val panel = screen.landscapeActionsPanel
        if (panel.parent != null) return
        panel.width = screen.width
        screen.hud.addChild(panel)
        panel.validate()
        panel.y = screen.height - panel.height
    }

    fun openReportWeather() = open("reportWeather")

    private val moment: Moment
        get() = screen.view.window.momentController.moment

    fun setDayOffset(value: Int) {
        val next = value.coerceIn(0, MAX_DAY_OFFSET)
        if (dayOffset == next) return
        val time = moment.timestamp() + (next - dayOffset) * DAY_MS
        dayOffset = next
        if (next == 0) moment.setLive(true) else moment.setUtcTime(time)
        moment.apply()
        panel.update()
    }

    fun dispose() {
        moment.onChange.remove(momentListener)
        panel.previousButton.onClick.remove(previousListener)
        panel.nextButton.onClick.remove(nextListener)
        onRequest.removeAll()
    }

    private val previousListener: (Any?) -> Unit = { setDayOffset(dayOffset - 1) }
    private val nextListener: (Any?) -> Unit = { setDayOffset(dayOffset + 1) }
    private val momentListener: (Any?) -> Unit = { if (moment.isLive()) setDayOffset(0) }

    init {
        moment.onChange.add(momentListener)
        panel.previousButton.onClick.add(previousListener)
        panel.nextButton.onClick.add(nextListener)
        panel.update()
    }

    /**
     * The day navigator row: "<", the day's title and ">".
     */
    inner class NavigatorPanel : HudContainer(HorizontalLayout()) {
        val previousButton = MapLayer()
        val dayButton = MapLayer()
        val nextButton = MapLayer()

        init {
            name = "dayNavigator"
            (getLayout() as HorizontalLayout).setVerticalAlign(2)
            previousButton.name = "previousDay"
            previousButton.label.setText("<")
            nextButton.name = "nextDay"
            nextButton.label.setText(">")
            dayButton.name = "day"
            dayButton.isInteractive = false
            addChild(previousButton)
            addChild(dayButton)
            addChild(nextButton)
        }

        /**
         * Shows the selected day and enables only the moves that stay in range.
         */
        fun update() {
            val title = when (dayOffset) {
                0 -> AppFlags.translate("Today")
                1 -> AppFlags.translate("Tomorrow")
                else -> SimpleDateFormat("EEE d MMM", Locale.getDefault())
                    .format(moment.timestamp())
            }
            dayButton.label.setText(title)
            previousButton.isEnabled = dayOffset > 0
            nextButton.isEnabled = dayOffset < MAX_DAY_OFFSET
            dayButton.invalidate()
            invalidate()
        }

        fun updateLayout() {
            update()
            validate()
        }
    }

    companion object {
        /**
         * The forecast covers ten days.
         */
        const val MAX_DAY_OFFSET = 9

        private const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
