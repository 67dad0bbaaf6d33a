package yo.lib.mp.gl.landscape.core

import app.landscape.tasks.Landscape
import rs.core.event.Event

/**
 * Tells that a nest now shows [landscape] in place of [oldLandscape] (null for its first one).
 */
class LandscapeSwitchEvent(val oldLandscape: Landscape?, val landscape: Landscape) : Event("landscapeSwitch") {
    val newLandscape: Landscape
        get() = landscape
}
