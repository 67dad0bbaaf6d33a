package sky

import rs.core.event.Signal

/**
 * The sky of a landscape: the layer its sky objects are drawn in, and the [events] of the
 * thunderstorm playing in it.
 */
class Sky {
    val events = SkyEvents()

    /**
     * What the sky's objects see of the landscape; its host is this sky.
     */
    val vm = SkyLandscapeVm(this)
}

/**
 * The landscape as seen from a sky object: [host] is the sky it lives in.
 */
class SkyLandscapeVm(val host: Sky)

/**
 * The thunderstorm's events; each carries a app.lightning.BoltEvent. [atlasReady] asks for the bolt pictures
 * to be loaded before the first flash.
 */
class SkyEvents {
    val atlasReady = Signal()
    val boltFlash = Signal()
    val boltFinish = Signal()
    val boltState = Signal()
}
