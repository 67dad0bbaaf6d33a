package animation

/**
 * The name the dog's configs use for [spine.actor.ActorSprite].
 */
typealias SpinePoint = spine.actor.ActorSprite
