package app.math

import platform.BuildFlags

/**
 * How fast landscape time runs.
 */
object TimeScale {
    /**
     * The time speed factor, 1 at normal speed.
     */
    fun getSpeed(): Float = BuildFlags.timeScale
}
