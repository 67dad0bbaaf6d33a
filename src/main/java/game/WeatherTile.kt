package game

import app.ui.scheme.BaseScreen

/**
 * The landscape's own game tile: it runs the landscape actions asked for by call id. The window
 * keeps one until the landscape switches.
 */
class WeatherTile(view: BaseScreen) : GameTile(view) {
    /**
     * The call ids asked for, oldest first.
     */
    val calls = ArrayList<String>()

    fun open(callId: String) {
        calls.add(callId)
    }
}
