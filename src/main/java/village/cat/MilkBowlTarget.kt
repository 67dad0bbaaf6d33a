/*
 * Bench-level target that leads the cat through three waypoints to the milk bowl and runs
 * MilkBowlInteraction. It is offered only while the arena state reports the bowl open and not
 * empty.
 */
package village.cat

import app.actions.ArenaTarget
import app.task.Task
import village.animal.AnimalTargetBase
import village.arena.ArenaState
import village.arena.VillageArena
import village.map.ArenaLevel.AnimalLevel

class MilkBowlTarget(private val arena: VillageArena) : AnimalTargetBase(AnimalLevel.BENCH) {
    init {
        setTargetZ(2)
        // The x offset comes from the bowl offset kept in ArenaState.
        setXOffset(ArenaState.bowlOffsetX)
        setDirectionOffsets(arrayOf(2.0f, 78.0f))

        setWaypoints(
            arrayOf(
                ArenaTarget.Waypoint(1),
                ArenaTarget.Waypoint(2),
                ArenaTarget.Waypoint(3, 2)
            )
        )

        setNodeId(true)
        setEnabled(true)

        isPinned = true
    }

    /**
     * Read through the arena on each access, so availability follows the current state, not the
     * state at construction.
     */
    private val arenaState: ArenaState
        get() = arena.getArenaState()

    override fun isAvailable(): Boolean =
        arenaState.isOpen() && !arenaState.isEmpty()

    protected override fun createInteraction(): Task {
        return MilkBowlInteraction()
    }

    override fun toString(): String {
        return "TargetCatMilkBowl"
    }
}
