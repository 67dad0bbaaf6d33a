package walk

import figure.Param
import geom.Angles
import geom.Vector2

/**
 * How a walk animation set moves its human: its speed factor, the frames of a step and of a turn,
 * the step lengths and the offsets at the start and end of a walk by heading kind and facing.
 */
class WalkParams {
    var speed = 1f
    var stepFrames = 0
    var turnFrames = 0
    var stepLength = Param(0f)
    var sideStepLength = Param(0f)
    var startOffsets: Map<Angles.Kind, Map<Angles.Facing, Param<Vector2>>> = emptyMap()
    var endOffsets: Map<Angles.Kind, Map<Angles.Facing, Param<Vector2>>> = emptyMap()
}
