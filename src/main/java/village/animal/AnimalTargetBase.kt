package village.animal

import app.actions.ArenaTarget
import app.actions.Level.LevelId
import app.task.Task

/**
 * A place on the animal level [level] an animal walks to and then does something there: the
 * step [createInteraction] makes.
 */
abstract class AnimalTargetBase(level: LevelId) : ArenaTarget() {
    init {
        setLevelId(level)
    }

    /**
     * Puts the target at the navigation node [nodeId] of the arena.
     */
    fun setTargetZ(nodeId: Int) {
        setNodeId(nodeId)
    }

    /**
     * Whether the target snaps to its node's position.
     */
    fun setNodeId(snap: Boolean) {
        isSnap = snap
    }

    /**
     * The step the animal runs on reaching the target.
     */
    protected abstract fun createInteraction(): Task

    fun interaction(): Task = createInteraction()
}
