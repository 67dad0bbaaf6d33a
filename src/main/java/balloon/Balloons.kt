package balloon

import app.landscape.tasks.AbstractLandscapeTask

/**
 * Balloons floating at the flight height and drifting with the context's wind while the landscape
 * plays; leaving the view at one side they come back at the other.
 */
class Balloons(name: String) : AbstractLandscapeTask(name) {
    private var flightY = 0f
    private var driftX = 0f

    /**
     * The height balloons fly at, in picture pixels above the horizon.
     */
    fun setFlightY(value: Float) {
        flightY = value
    }

    fun getFlightY(): Float = flightY

    fun getDriftX(): Float = driftX

    override fun doAttach() {
        place()
    }

    override fun doTick() {
        // The renderer's ticker tells the time since the last frame.
        val dt = getContext().renderer.ticker.deltaMs.coerceIn(0L, 1000L) / 1000f
        if (!isPlay) return
        driftX += getContext().windSpeed * DRIFT * dt
        val width = landscape.view.getPixelWidth().toFloat()
        if (width > 0) {
            if (driftX > width) driftX -= width
            if (driftX < 0) driftX += width
        }
        place()
    }

    private fun place() {
        val dob = displayObject ?: return
        dob.x = driftX
        dob.y = landscape.view.getProjector().horizonY - flightY
    }

    companion object {
        /**
         * Picture pixels a second per m/s of wind.
         */
        private const val DRIFT = 2f
    }
}
