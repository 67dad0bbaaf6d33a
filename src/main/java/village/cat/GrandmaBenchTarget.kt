/*
 * Bench-level target facing direction 1 with a single waypoint; it runs GrandmaBenchInteraction
 * and is available only while the grandma_bench flag is set.
 */
package village.cat

import app.actions.ArenaTarget
import app.task.Task
import village.animal.AnimalTargetBase
import village.map.ArenaLevel.AnimalLevel

class GrandmaBenchTarget(private val script: CatScript) : AnimalTargetBase(AnimalLevel.BENCH) {
    init {
        setTargetZ(34)
        setXOffset(40.0f)
        setDirectionOffsets(arrayOf(0.0f, 97.5f))

        setDirection(1)

        setWaypoints(
            arrayOf(
                ArenaTarget.Waypoint(1)
            )
        )

        setNodeId(true)
        setEnabled(true)
    }

    override fun isAvailable(): Boolean =
        script.getCatFlags().isFlagSet("grandma_bench")

    protected override fun createInteraction(): Task {
        return GrandmaBenchInteraction()
    }
}
