package grandpa

import game.skate.WalkAnimations

/**
 * A script run by grandpa; the scripts of his home sequence (leaving, returning, staying home)
 * and his scenes extend it.
 */
open class GrandpaScript : WalkAnimations("grandpa") {
    val grandpa: GrandpaActor
        get() = getArenaActor() as GrandpaActor
}
