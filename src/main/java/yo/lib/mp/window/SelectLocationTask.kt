package yo.lib.mp.window

import location.Location
import rs.core.RsError
import rs.core.task.Task
import yo.lib.mp.gl.landscape.core.LandscapeNest

/**
 * Makes the window show another location: finishes once the location's info is known and the
 * location is shown, with an error when it cannot be loaded.
 */
class SelectLocationTask(
    private val location: Location,
    private val viewport: LandscapeNest?,
    val locationId: String,
) : Task() {
    init {
        name = "SelectLocationTask, $locationId"
    }

    override fun doStart() {
        location.whenReady(locationId) {
            if (isFinished) return@whenReady
            if (location.locationId == locationId) done()
            else errorFinish(RsError("error", "location not loaded, $locationId"))
        }
    }
}
