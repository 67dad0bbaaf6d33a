/*
 * Tree-level target that brings the cat to its fishing spot through one waypoint and runs
 * FishingInteraction, offered only while the fishing flag is set.
 */
package village.cat

import app.actions.ArenaTarget
import app.task.Task
import village.animal.AnimalTargetBase
import village.map.ArenaLevel.AnimalLevel

class FishingTarget(private val script: CatScript) : AnimalTargetBase(AnimalLevel.TREE) {
    init {
        // The season is read once, at construction: winter uses an x offset of -42 and direction
        // offsets -130/0 instead of -10 and -140/0.
        val flag = script.getArenaContext().getContext().config.home.getSeasonId()

        setTargetZ(18)
        setXOffset(if (flag == "winter") -42.0f else -10.0f)
        setDirectionOffsets(
            if (flag == "winter") arrayOf(-130.0f, 0.0f) else arrayOf(-140.0f, 0.0f)
        )
        setDirection(2)

        setWaypoints(
            arrayOf(
                ArenaTarget.Waypoint(1)
            )
        )

        setNodeId(true)
        setEnabled(true)
    }

    override fun isAvailable(): Boolean =
        script.getCatFlags().isFlagSet("fishing")

    protected override fun createInteraction(): Task {
        return FishingInteraction()
    }
}
