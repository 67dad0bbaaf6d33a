package ui

import app.ui.ColorScheme
import app.ui.ControlManager

/**
 * The colours controls are painted in, read from the colour properties of a [ControlManager]
 * (the UI scheme sets them) when created.
 */
class ControlSettings(val controlManager: ControlManager) : ColorScheme() {
    init {
        for (key in KEYS) {
            val value = controlManager.getProperty(key)
            if (value is Int) {
                colors[key] = value
            }
        }
    }

    companion object {
        val KEYS = listOf(
            "color", "minorColor", "backgroundColor", "darkBackgroundColor", "highlightColor",
            "focusColor", "selectionColor"
        )
    }
}
