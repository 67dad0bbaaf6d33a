package app.ui.scheme

import app.ui.ControlManager

/**
 * The UI colour scheme as the controls read it: the values [UiSchemeController] last wrote into
 * the control manager's properties.
 */
class UiTheme(private val controlManager: ControlManager) {
    /**
     * The text colour (0xRRGGBB); white until a scheme is applied.
     */
    fun getColor(): Int {
        val color = controlManager.getIntProperty("color")
        return if (color == -1) DEFAULT_COLOR else color
    }

    companion object {
        const val DEFAULT_COLOR = 0xFFFFFF
    }
}

fun ControlManager.getTheme(): UiTheme = UiTheme(this)
