package rs.lib.mp.pixi

/**
 * A pointer event: the same class as [MotionEvent].
 */
typealias RsMotionEvent = MotionEvent
