package app.dog

import app.actions.Arena
import app.actions.ArenaActor

/**
 * The meat (a sausage) given to the dog, an actor of the arena drawn from the dog's skeleton
 * archive.
 */
class MeatItem(host: Arena) : ArenaActor(host) {
    init {
        name = "meat"
        setAssetName("dog")
    }

    /**
     * The task loading the meat's skeleton.
     */
    fun getLoadTask(): rs.core.task.Task? = async()
}
