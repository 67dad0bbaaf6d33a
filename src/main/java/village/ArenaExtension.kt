package village

import app.landscape.tasks.AbstractLandscapeTask
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * Keeps the arena's parts in step with the live weather: a weather change refreshes the arena
 * (its parent) and its subsystems.
 */
class ArenaExtension : AbstractLandscapeTask("arenaExtension") {
    override fun doContextChange(delta: LandscapeContextDelta) {
        if (delta.weatherChanged) parent?.refresh()
    }
}
