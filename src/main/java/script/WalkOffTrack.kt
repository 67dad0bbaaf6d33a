package script

import app.Directions
import dogtrack.RunTrack
import village.Animal

/**
 * The animal walking out of the viewport on the side it faces.
 */
class WalkOffTrack : RunTrack("walk") {
    override fun getTypeName() = "WalkOff"

    override fun pickTargetX(animal: Animal): Float {
        val side = if (animal.direction == Directions.LEFT) Directions.LEFT else Directions.RIGHT
        return animal.getOffViewportWorldX(side)
    }
}
