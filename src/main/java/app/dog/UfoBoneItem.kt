package app.dog

import app.actions.Arena
import app.actions.ArenaActor

/**
 * The bone the dog finds and carries, an actor of the arena drawn from the dog's skeleton archive.
 */
class UfoBoneItem(host: Arena) : ArenaActor(host) {
    init {
        name = "ufo_bone"
        setAssetName("dog")
    }
}
