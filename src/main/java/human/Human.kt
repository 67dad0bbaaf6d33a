package human

/**
 * A person of the village (grandpa or grandma) the animals meet.
 */
typealias Human = game.skate.HumanActor
