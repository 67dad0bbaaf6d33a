package app.ui.scheme

/**
 * The names of the UI colour scheme's values, as [UiSchemeController] writes them into the control
 * manager's properties.
 */
object SchemeKeys {
    private val KEYS = listOf(
        "color", "alpha", "minorColor", "focusColor", "selectionColor", "backgroundColor",
        "backgroundAlpha", "darkBackgroundColor", "darkBackgroundAlpha", "highlightColor",
    )

    fun keys(): List<String> = KEYS
}
