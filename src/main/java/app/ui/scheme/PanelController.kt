package app.ui.scheme

import app.ui.PictureView
import rs.core.event.Signal

/**
 * The panel a screen shows over its HUD, such as a settings drawer: one at a time, hidden until
 * opened. Its visibility changes are told through [ActivePanel.onVisibilityChange].
 */
class PanelController {
    private val activePanel = ActivePanel()

    fun getActivePanel(): ActivePanel = activePanel

    class ActivePanel : PictureView() {
        val onVisibilityChange = Signal()

        init {
            name = "activePanel"
            isVisible = false
        }

        override fun setVisible(value: Boolean) {
            if (isVisible == value) return
            super.setVisible(value)
            onVisibilityChange.dispatch(value)
        }
    }
}
