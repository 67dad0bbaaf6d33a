package spine

/**
 * An animation to play, as the scenes name it.
 */
typealias SpineAnimationParams = spine.actor.AnimationRequest
