package rs.lib.mp.pixi

/**
 * A tap is told as an [InteractionEvent].
 */
typealias TapEvent = InteractionEvent
