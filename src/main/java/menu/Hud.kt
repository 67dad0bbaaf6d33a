package menu

import app.ui.PictureView

/**
 * The window's HUD: the controls drawn over the landscape, with the location menu. It is shown or
 * hidden as a whole; each change of that state goes to the [Listener]s.
 */
class Hud : PictureView() {
    fun interface Listener {
        /**
         * [value] is true when the HUD is now shown.
         */
        fun onStateChange(value: Boolean)
    }

    val menuController = MenuController()

    private val listeners = ArrayList<Listener>()
    private var hudVisible = true

    fun addListener(listener: Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun setHeight(value: Int) = setHeight(value.toFloat())

    fun isHudVisible(): Boolean = hudVisible

    fun setHudVisible(value: Boolean) {
        if (hudVisible == value) return
        hudVisible = value
        isVisible = value
        for (listener in listeners.toList()) {
            listener.onStateChange(value)
        }
    }
}
