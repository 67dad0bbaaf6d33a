package app.tablet

import rs.lib.mp.pixi.Quad

/**
 * The strip that fills the system status bar area above the HUD while the header does not: a dark,
 * half transparent bar so the status icons stay readable over the landscape.
 */
class StateListener : Quad() {
    init {
        name = "topBar"
        color = 0
        alpha = 0.3f
    }
}
