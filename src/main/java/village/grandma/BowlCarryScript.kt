package village.grandma

/**
 * Grandma carries the milk bowl out ("take_out") or in ("take_in").
 */
typealias BowlCarryScript = GrandmaMilkBowlScript
