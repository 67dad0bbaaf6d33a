package animation

/**
 * The name scripts use for [spine.actor.AnimationData].
 */
typealias AnimationParams = spine.actor.AnimationData
