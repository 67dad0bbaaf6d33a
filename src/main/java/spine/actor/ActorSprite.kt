package spine.actor

/**
 * The pair of projected distances an actor config gives for one state (idle or active): [x]
 * along the ground and [y] in depth, [y] equal to [x] when only one is given.
 */
class ActorSprite(val x: Float, val y: Float = x)

/**
 * The name Grandma's configs use for [ActorSprite].
 */
typealias SpriteScale = ActorSprite

/**
 * The name the cat's configs use for [ActorSprite].
 */
typealias SpineSpeedConfig = ActorSprite
