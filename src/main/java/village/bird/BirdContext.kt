package village.bird

import app.landscape.tasks.AbstractLandscapeTask
import app.landscape.tasks.Landscape
import context.LandscapeContext

/**
 * The landscape clock as the bird spawner sees it: paused while the shown time is not the live
 * one.
 */
class LandscapeTimer(private val context: LandscapeContext) {
    fun isPaused(): Boolean = !context.moment.isLive()
}

/**
 * The landscape the part is in.
 */
fun AbstractLandscapeTask.getLandscape(): Landscape = landscape

/**
 * The season the landscape shows, e.g. "winter".
 */
fun AbstractLandscapeTask.getSeasonId(): String = getContext().season

val LandscapeContext.timer: LandscapeTimer
    get() = LandscapeTimer(this)
