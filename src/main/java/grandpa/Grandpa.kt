package grandpa

/**
 * The grandpa of the village, as the scenes name him.
 */
typealias Grandpa = GrandpaActor
