package game.actor

/**
 * Where an actor heading to a target is drawn relative to the target's own picture: before
 * (behind) it or after (in front of) it.
 */
enum class RenderOrder {
    BEFORE_DST,
    AFTER_DST
}
