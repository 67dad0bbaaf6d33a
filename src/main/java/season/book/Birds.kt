package season.book

import app.landscape.tasks.AbstractLandscapeTask

/**
 * A flock of birds of [birdType] flying to and fro across [range] at the given altitude: while the
 * landscape plays, each tick moves the flock's picture along, turning it at the range's ends.
 */
class Birds(private val range: Float, name: String) : AbstractLandscapeTask(name) {
    @JvmField
    var birdType = "crow"

    private var altitude = 0f
    private var flockX = 0f
    private var direction = 1

    fun setAltitude(value: Float) {
        altitude = value
    }

    fun getAltitude(): Float = altitude

    fun getFlockX(): Float = flockX

    override fun doAttach() {
        place()
    }

    override fun doTick() {
        // The renderer's ticker tells the time since the last frame.
        val dt = getContext().renderer.ticker.deltaMs.coerceIn(0L, 1000L) / 1000f
        if (!isPlay) return
        flockX += direction * SPEED * dt
        if (flockX > range / 2) {
            flockX = range / 2
            direction = -1
        } else if (flockX < -range / 2) {
            flockX = -range / 2
            direction = 1
        }
        place()
    }

    private fun place() {
        val dob = displayObject ?: return
        val projector = landscape.view.getProjector()
        val z = if (getDistance().isNaN()) 0f else getDistance()
        dob.x = projector.projectX(flockX, z)
        dob.y = projector.projectY(-altitude, z)
        dob.scaleX = direction.toFloat() * Math.abs(dob.scaleX)
    }

    companion object {
        /**
         * Meters a second.
         */
        private const val SPEED = 12f
    }
}
