package spine.actor

import game.actor.ActorConfig

/**
 * The animation a config plays outright, in place of names built from its prefix: its
 * description.
 */
val ActorConfig.animationName: String?
    get() = description
