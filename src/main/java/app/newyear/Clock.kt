package app.newyear

import app.landscape.tasks.AbstractLandscapeTask

/**
 * The clock clip [name] of a landscape [width] units wide.
 */
class Clock(name: String, val width: Float) : AbstractLandscapeTask(name)
