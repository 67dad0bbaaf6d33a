package game.actor

import spine.actor.ActorSprite

open class ActorConfig {
    var name: String? = null
    var description: String? = null
    var minLevel: Int? = null;
    var maxLevel: Int? = null;
    var idleSprite: ActorSprite? = null
    var activeSprite: ActorSprite? = null
    var isActive = false
    var isLocked = false
    var scale: Float = 1.0f

    /**
     * Empty so extension functions can be declared on ActorConfig.Companion.
     */
    companion object {}
}
