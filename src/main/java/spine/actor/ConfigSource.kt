package spine.actor

import game.actor.ActorConfig

/**
 * Where a spine actor's animation names come from: [name] is their prefix (e.g. "dog") and
 * [config] the config in use under it, whose name follows the prefix ("dog/walk/0").
 */
open class ConfigSource(var name: String, var config: ActorConfig? = null)
