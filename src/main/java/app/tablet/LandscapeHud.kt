package app.tablet

/**
 * The screen with the landscape and its HUD, by the name the HUD controls use for it.
 */
typealias LandscapeHud = MainScreen
