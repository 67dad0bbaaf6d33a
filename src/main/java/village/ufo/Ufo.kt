package village.ufo

/**
 * The UFO flying over the village, which now and then abducts an animal.
 */
typealias Ufo = ufo.CowActor
