package app.dog

import spine.actor.SpineActor
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * The gait the actor moves in ("walk" or "run"), the prefix of its gait's animations.
 */
internal val LandscapeActor.speed: String
    get() = (this as? SpineActor)?.moveAnimation ?: "walk"
